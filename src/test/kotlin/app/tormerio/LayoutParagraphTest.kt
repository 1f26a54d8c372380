/*
 * Calls layoutParagraph directly on hand-built inline models and inspects the lines and runs it
 * returns. The first test mixes text, a link and inline widgets at a narrow width. It checks line
 * stacking, that runs stay within the width, the widget payloads and the fallback for broken math.
 * The second test sweeps many widths to show that a line breaks only at whitespace, even when a
 * word spans several differently marked atoms. The third test checks that a word ending in an
 * emoji, at a width it just overflows, wraps without splitting the surrogate pair and within a
 * time limit.
 */
package app.tormerio

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import app.hash.LayoutIdentity
import app.layout2.TextRun
import app.layout2.WidgetRun
import directive.DirectiveRegistry
import doc.model.ImageWidgetModel
import doc.model.InlineCodeWidgetModel
import doc.model.InlineMathWidgetModel
import doc.model.InlineModel
import doc.model.RubyTextWidgetModel
import doc.model.SpanMark
import doc.model.SpoilerWidgetModel
import doc.model.TextAtom
import doc.model.WidgetAtom
import highlight.CodeTheme
import markdown.renderer.MarkdownTheme
import math.MathRenderer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.ThrowingSupplier
import java.time.Duration

class LayoutParagraphTest {
    /**
     * Each id() call increments this counter, so every atom, widget and model built in this class
     * gets a distinct first identity value.
     */
    private var next = 0L
    private fun id() = LayoutIdentity(++next, 1, 1, 0)
    private val density = Density(1f)
    private val measurer = TextMeasurer(createFontFamilyResolver(), density, LayoutDirection.Ltr)
    private val theme = MarkdownTheme()
    private val registry = DirectiveRegistry.default()
    private val math = MathRenderer(density)
    /**
     * Builds the cache key from the same theme, registry, density, measurer and math renderer that
     * the layout calls receive; only the code theme varies between tests.
     */
    private fun key(codeTheme: CodeTheme?) = LayoutCacheKeyFactory.create(theme, codeTheme, registry, null, null, null, density, measurer, math)

    @Test
    fun mixedParagraphWrapsIntoLinesOfRunsAndWidgets() {
        val model = InlineModel(id(), listOf(
            TextAtom(id(), "Plain words and a "),
            TextAtom(id(), "link", listOf(SpanMark("link", mapOf("target" to "https://example.com")))),
            TextAtom(id(), " then code "),
            WidgetAtom(id(), InlineCodeWidgetModel(id(), "val x = 1")),
            TextAtom(id(), " math "),
            WidgetAtom(id(), InlineMathWidgetModel(id(), "x^2")),
            TextAtom(id(), " image "),
            WidgetAtom(id(), ImageWidgetModel(id(), "pic.png", "alt", null, 40, 20, emptyMap())),
            TextAtom(id(), " spoiler "),
            WidgetAtom(id(), SpoilerWidgetModel(id(), InlineModel(id(), listOf(TextAtom(id(), "secret"))), "secret")),
            TextAtom(id(), " ruby "),
            WidgetAtom(id(), RubyTextWidgetModel(id(), "漢字", "kanji")),
            TextAtom(id(), " and broken math "),
            WidgetAtom(id(), InlineMathWidgetModel(id(), "\\notacommand{")),
        ))
        val key = key(CodeTheme())
        // At 220 pixels this content cannot fit on two lines, which the first assertion depends
        // on.
        val width = 220f

        val block = layoutParagraph(
            identity = model.identity, model = model, style = theme.bodyStyle, x = 0f, y = 0f,
            width = width, theme = theme, directiveRegistry = registry, mathRenderer = math, density = density,
            textMeasurer = measurer, factory = LayoutFactory(), cacheKey = key, codeTheme = CodeTheme(),
        )

        assertTrue(block.lines.size > 2, "wraps into several lines")
        // Lines must stack with no gaps or overlap: each line's top equals the sum of the heights
        // of the lines above it.
        var top = 0f
        for (line in block.lines) {
            assertEquals(top, line.frame.top, 0.01f)
            top += line.frame.height
            // Allows half a pixel of float slack past the paragraph width.
            line.runs.forEach { assertTrue(it.frame.left + it.frame.width <= width + 0.5f, "run within width: $it") }
        }
        // The content height must equal the stacked height of all lines.
        assertEquals(top, block.contentFrame.height, 0.01f)
        val runs = block.lines.flatMap { it.runs }
        // Code, math, image, spoiler and ruby become widgets with their payloads; broken math stays text.
        val widgets = runs.filterIsInstance<WidgetRun>()
        // Payloads are looked up by run id and come out in atom order. The image payload is its
        // alt text, the spoiler's is its plain text, and the ruby's is its base text.
        assertEquals(listOf("val x = 1", "x^2", "alt", "secret", "漢字"), widgets.map { block.inlinePayloads.getValue(it.id).text })
        val text = runs.filterIsInstance<TextRun>().joinToString("") { it.text.text }
        // Math that fails to typeset is laid out as its source text rather than as a widget.
        assertTrue(text.contains("\\notacommand{"), text)
        // The link mark must turn into a link annotation on at least one text run.
        assertTrue(runs.filterIsInstance<TextRun>().any { it.text.getLinkAnnotations(0, it.text.length).isNotEmpty() })
        assertEquals(runs.size, TormeRio.runs(block).size)
    }

    @Test
    fun linesBreakOnlyAtWhitespaceSoAWordOfSeveralRunsStaysWhole() {
        // Marks split words across atoms: "under" and "lined", "H", "2" and "O", and "down" with
        // the footnote "1".
        val u = listOf(SpanMark("underline"))
        val model = InlineModel(id(), listOf(
            TextAtom(id(), "Some words then "), TextAtom(id(), "under", u), TextAtom(id(), "lined"),
            TextAtom(id(), " and H"), TextAtom(id(), "2", listOf(SpanMark("subscript"))), TextAtom(id(), "O plus a footnote far down"),
            TextAtom(id(), "1", listOf(SpanMark("footnote", mapOf("label" to "1")))), TextAtom(id(), " again."),
        ))
        // Joining the atoms and splitting on spaces gives whole words such as "underlined", "H2O"
        // and "down1". A line holding only a fragment like "under" would therefore fail the check
        // below.
        val words = model.atoms.joinToString("") { (it as TextAtom).text }.split(" ").toSet()
        val key = key(null)
        // Tries 32 widths from 120 to 399 in steps of 9, so breaks land at many different points
        // in the text.
        for (width in 120..400 step 9) {
            val block = layoutParagraph(
                identity = model.identity, model = model, style = theme.bodyStyle, x = 0f, y = 0f,
                width = width.toFloat(), theme = theme, directiveRegistry = registry, mathRenderer = math, density = density,
                textMeasurer = measurer, factory = LayoutFactory(), cacheKey = key,
            )
            for (line in block.lines) {
                // The cast holds because the model has only text atoms.
                val text = line.runs.joinToString("") { (it as TextRun).text.text }
                // A line must not begin with the space it broke at, and each word on it must be
                // one of the whole words.
                assertTrue(!text.startsWith(" ") && text.trim().split(" ").all { it in words }, "width $width: '$text'")
            }
        }
    }

    @Test
    fun wordEndingInAnEmojiThatJustOverflowsWrapsWithoutHanging() {
        val model = InlineModel(id(), listOf(TextAtom(id(), "ab\uD83D\uDE00 cd")))
        val key = key(null)
        // The break search lays out at the whole pixel, so the head still holds the emoji and is re-trimmed.
        val width = measurer.measure("ab\uD83D\uDE00", theme.bodyStyle).size.width - 0.5f
        // The layout runs under a 20-second limit, so a break search that never finishes fails the
        // test instead of stalling the run.
        val block = assertTimeoutPreemptively(Duration.ofSeconds(20), ThrowingSupplier {
            layoutParagraph(
                identity = model.identity, model = model, style = theme.bodyStyle, x = 0f, y = 0f,
                width = width, theme = theme, directiveRegistry = registry, mathRenderer = math, density = density,
                textMeasurer = measurer, factory = LayoutFactory(), cacheKey = key,
            )
        })
        // Expects three lines, "ab", then the emoji with its trailing space, then "cd". The word
        // is broken between code points, never inside the emoji's surrogate pair.
        assertEquals("ab|\uD83D\uDE00 |cd", block.lines.joinToString("|") { line -> line.runs.joinToString("") { (it as TextRun).text.text } })
    }
}
