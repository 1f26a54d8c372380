/*
 * Object wrapper that forwards block models to the package-level column painter.
 */
package app.markdown.compose

import androidx.compose.runtime.Composable
import doc.model.BlockModel

internal object RenderBlockColumnPainter {
    @Composable
    fun paintRenderBlockColumn(blocks: List<BlockModel>) {
        // The call is qualified to reach the top-level function rather than this member.
        app.markdown.compose.paintRenderBlockColumn(blocks)
    }
}
