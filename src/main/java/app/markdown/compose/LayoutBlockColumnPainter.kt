/*
 * Object wrapper that forwards a list of blocks to the package-level column painter.
 */
package app.markdown.compose

import androidx.compose.runtime.Composable
import app.layout2.LayoutBlock

internal object LayoutBlockColumnPainter {
    @Composable
    fun paintLayoutBlockColumn(blocks: List<LayoutBlock>) {
        // Full qualification keeps this member from calling itself.
        app.markdown.compose.paintLayoutBlockColumn(blocks)
    }
}
