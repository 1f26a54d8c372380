package app.selection

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ClipEntry
import java.awt.datatransfer.StringSelection

/** Creates an AWT ClipEntry from plain text. */
@OptIn(ExperimentalComposeUiApi::class)
fun createStringSelection(text: String): ClipEntry {
    // StringSelection offers the text to the AWT clipboard as a plain string flavor.
    return ClipEntry(StringSelection(text))
}
