package app.markdown.compose

import androidx.compose.runtime.Composable
import app.layout2.LayoutBlock

internal object LayoutBlockChildrenPainterAlt {
    @Composable
    fun paintLayoutBlockChildren(children: List<LayoutBlock>) {
        // Same call as LayoutBlockChildrenPainter; output is identical for equal input.
        PaintLayoutBlockChildren(children)
    }
}
