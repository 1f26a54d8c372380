/*
 * Object wrapper that delegates one block to the package-level paintBlock composable.
 */
package app.markdown.compose

import androidx.compose.runtime.Composable
import app.layout2.LayoutBlock

internal object LayoutBlockPainter {

  @Composable
  fun paintBlock(block: LayoutBlock) {
    // The call is qualified so it reaches the top-level function and does not recurse into this
    // member.
    app.markdown.compose.paintBlock(block)
  }
}
