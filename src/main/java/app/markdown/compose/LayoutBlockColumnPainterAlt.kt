package app.markdown.compose

import androidx.compose.runtime.Composable
import app.layout2.LayoutBlock

internal object LayoutBlockColumnPainterAlt {
    @Composable
    fun paintLayoutBlockColumn(blocks: List<LayoutBlock>) {
        // Same call as LayoutBlockColumnPainter; output is identical for equal input.
        PaintLayoutBlockColumn(blocks)
    }
}
