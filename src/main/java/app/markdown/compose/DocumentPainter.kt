package app.markdown.compose

import androidx.compose.runtime.Composable
import app.layout.BlockSource

/** Strategy for painting a [BlockSource] with the given options. */
internal fun interface DocumentPainter {
    /**
     * Declared as a fun interface so a painter can be given as a lambda.
     */
    @Composable
    fun paint(source: BlockSource, options: LayoutOptions)
}
