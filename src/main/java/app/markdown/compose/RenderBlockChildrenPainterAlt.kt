package app.markdown.compose

import androidx.compose.runtime.Composable
import doc.model.BlockModel

internal object RenderBlockChildrenPainterAlt {
    @Composable
    fun paintRenderBlockChildren(children: List<BlockModel>) {
        // Same call as RenderBlockChildrenPainter; output is identical for equal input.
        PaintRenderBlockChildren(children)
    }
}
