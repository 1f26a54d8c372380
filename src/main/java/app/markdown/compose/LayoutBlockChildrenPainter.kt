/*
 * Object wrapper that hands a list of layout blocks, unchanged, to the package-level children
 * painter.
 */
package app.markdown.compose

import androidx.compose.runtime.Composable
import app.layout2.LayoutBlock

internal object LayoutBlockChildrenPainter {
    @Composable
    fun paintLayoutBlockChildren(children: List<LayoutBlock>) {
        // The call is fully qualified because an unqualified call would resolve to this member and
        // recurse.
        app.markdown.compose.paintLayoutBlockChildren(children)
    }
}
