/*
 * Builds block models by hand and checks the plain text that SelectionTextBuilder indexes for each
 * block, along with how SelectionTextExtractor joins a range across blocks. It also checks that
 * text offsets snap so they never fall inside a surrogate pair.
 */
package app.selection

import app.hash.LayoutIdentity
import doc.model.HeadingBlockModel
import doc.model.InlineCodeWidgetModel
import doc.model.InlineModel
import doc.model.ListBlockModel
import doc.model.ListItemBlockModel
import doc.model.ParagraphBlockModel
import doc.model.RubyTextWidgetModel
import doc.model.TextAtom
import doc.model.WidgetAtom
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SelectionRulesTest {
    private fun id(n: Long) = LayoutIdentity(n, n, 0, 0)
    /**
     * Strings become TextAtoms; any other argument is cast to an inline widget, and anything else
     * throws.
     */
    private fun para(n: Long, vararg atoms: Any) = ParagraphBlockModel(
        id(n),
        InlineModel(id(n), atoms.map { if (it is String) TextAtom(id(n), it) else WidgetAtom(id(n), it as doc.model.InlineWidget) }),
    )

    @Test
    fun extractsTextAcrossBlocks() {
        val heading = HeadingBlockModel(id(1), 2, "1.2", InlineModel(id(1), listOf(TextAtom(id(1), "Intro"))))
        val paragraph = para(2, "call ", InlineCodeWidgetModel(id(20), "f()"), " on ", RubyTextWidgetModel(id(21), "漢", "kan"))
        val list = ListBlockModel(id(3), false, 1, '-', '.', true, listOf(ListItemBlockModel(id(4), false, false, listOf(para(5, "item")))))
        val index = SelectionTextBuilder().buildSelection(listOf(heading, paragraph, list))

        // The heading's number "1.2" prefixes its text. Inline code contributes its source, and
        // ruby contributes its base text without the annotation.
        assertEquals(listOf("1.2 Intro", "call f() on 漢", "item"), index.entries.map { it.text })
        // Partial first block, whole middle block, partial last block, joined by newlines.
        assertEquals(
            "Intro\ncall f() on 漢\nit",
            SelectionTextExtractor.extractSelectedText(index, SelectionRange(SelectionAnchor(1, 4), SelectionAnchor(5, 2))),
        )
    }

    @Test
    fun offsetsNeverSplitSurrogatePairs() {
        val text = "a\uD83D\uDE00b"
        // "a😀b" has length 4, with the emoji's surrogate pair at indices 1 and 2. Index 2 falls
        // inside the pair and snaps back to 1, and index 9 is clamped to the length 4.
        assertEquals(listOf(0, 1, 1, 3, 4), listOf(0, 1, 2, 3, 9).map { text.snapToCodePointBoundary(it) })
    }
}
