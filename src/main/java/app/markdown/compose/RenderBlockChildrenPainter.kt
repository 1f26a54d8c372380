/*
 * Object wrapper that forwards block models to the package-level children painter.
 */
package app.markdown.compose

import androidx.compose.runtime.Composable
import doc.model.BlockModel

internal object RenderBlockChildrenPainter {
    @Composable
    fun paintRenderBlockChildren(children: List<BlockModel>) {
        // The call is qualified because an unqualified call would make this member call itself.
        app.markdown.compose.paintRenderBlockChildren(children)
    }
}
