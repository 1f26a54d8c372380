package app.markdown.compose

import androidx.compose.runtime.Composable
import doc.model.BlockModel

internal object RenderBlockColumnPainterAlt {
    @Composable
    fun paintRenderBlockColumn(blocks: List<BlockModel>) {
        // Same call as RenderBlockColumnPainter; output is identical for equal input.
        PaintRenderBlockColumn(blocks)
    }
}
