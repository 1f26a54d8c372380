/*
 * Renders a paragraph, a list and a table through Markdown, with a recording text toolbar and
 * clipboard provided in place of the platform ones. A long press and drag selects across blocks.
 * Invoking the toolbar's captured copy callback then writes the selection to the clipboard. The
 * test then selects again, uses the captured select-all callback and copies, checking how blocks,
 * list items and table cells are joined in the copied text.
 */
package app.selection

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import markdown.renderer.Markdown
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class, ExperimentalComposeUiApi::class)
class SelectionCopyTest {
    /**
     * Stores the callbacks passed to the most recent showMenu, so the test can invoke copy or
     * select all as if a menu item were tapped. Paste and cut callbacks are ignored.
     */
    private class RecordingToolbar : TextToolbar {
        var onCopy: (() -> Unit)? = null
        var onSelectAll: (() -> Unit)? = null
        override var status = TextToolbarStatus.Hidden
            private set

        override fun showMenu(
            rect: Rect,
            onCopyRequested: (() -> Unit)?,
            onPasteRequested: (() -> Unit)?,
            onCutRequested: (() -> Unit)?,
            onSelectAllRequested: (() -> Unit)?,
        ) {
            onCopy = onCopyRequested
            onSelectAll = onSelectAllRequested
            status = TextToolbarStatus.Shown
        }

        override fun hide() {
            status = TextToolbarStatus.Hidden
        }
    }

    /**
     * Keeps only the last entry written. Reading text assumes the entry wraps an AWT Transferable
     * with a string flavour, and gives null while nothing has been copied.
     */
    private class RecordingClipboard : Clipboard {
        var entry: ClipEntry? = null
        override suspend fun getClipEntry(): ClipEntry? = entry
        override suspend fun setClipEntry(clipEntry: ClipEntry?) {
            entry = clipEntry
        }

        val text: String?
            get() = (entry?.nativeClipEntry as Transferable?)?.getTransferData(DataFlavor.stringFlavor) as String?
    }

    @Test
    fun longPressDragThenCopyAndSelectAll() = runComposeUiTest {
        val toolbar = RecordingToolbar()
        val clipboard = RecordingClipboard()
        setContent {
            // Both locals are provided around Markdown so that its selection handling shows its
            // menu on the recording toolbar and copies into the recording clipboard.
            CompositionLocalProvider(LocalTextToolbar provides toolbar, LocalClipboard provides clipboard) {
                Markdown("First paragraph here\n\n- item one\n- item two\n\n| a | b |\n|---|---|\n| 1 | 2 |")
            }
        }
        // Waits until the last list item has been composed; the bounds read below would be wrong
        // before then.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("item two", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // Long-press at the start of the first paragraph, then drag to the second list item.
        val first = onNodeWithText("First paragraph", substring = true).fetchSemanticsNode().boundsInRoot
        val target = onNodeWithText("item two", substring = true).fetchSemanticsNode().boundsInRoot
        onNodeWithText("First paragraph", substring = true).performTouchInput {
            // Presses one pixel in from the paragraph's left edge, at its vertical centre.
            down(Offset(1f, centerY))
            // Holding for a second before moving makes the press a long press, which starts the
            // selection.
            advanceEventTime(1_000)
            moveBy(Offset(20f, 0f))
            // Ends the drag at the right edge and vertical centre of "item two", given in the
            // paragraph's own coordinates.
            moveTo(Offset(target.right - first.left, target.center.y - first.top))
            up()
        }
        waitForIdle()
        // The double bang fails the test if no menu was shown after the drag.
        toolbar.onCopy!!.invoke()
        waitForIdle()
        val dragged = clipboard.text!!
        // Only the start is checked. Blocks and list items are joined by newlines without bullet
        // markers, and the text ends somewhere inside the second item.
        assertTrue(dragged.startsWith("First paragraph here\nitem one\nitem"), dragged)

        // Copy reset the selection; select again, then Select all and Copy.
        onNodeWithText("First paragraph", substring = true).performTouchInput {
            down(Offset(1f, centerY))
            advanceEventTime(1_000)
            moveBy(Offset(40f, 0f))
            up()
        }
        waitForIdle()
        // Select all is invoked from the menu the new long press showed, and the copy that follows
        // uses the callback from the menu shown after that.
        toolbar.onSelectAll!!.invoke()
        waitForIdle()
        toolbar.onCopy!!.invoke()
        waitForIdle()
        // Shows the copied format: list items without markers, table cells joined by tabs, and
        // each table row on its own line.
        assertEquals("First paragraph here\nitem one\nitem two\na\tb\n1\t2", clipboard.text)
    }
}
