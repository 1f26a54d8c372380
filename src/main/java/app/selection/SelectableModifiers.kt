/*
 * Attaches selection behaviour to a block's modifier, and returns the modifier unchanged when
 * there is no controller. While composed, the block is put as a span on the controller and its
 * coordinates are cached by stable id. Selection rectangles are painted over the drawn content in
 * the theme link colour at 30% alpha.
 */
package app.selection

import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import app.layout2.LayoutBlock
import markdown.renderer.LocalMarkdownTheme

internal object SelectableModifiers {
  fun applySelection(
    modifier: Modifier,
    block: LayoutBlock,
    controller: SelectionController?,
  ): Modifier {
    if (controller == null) return modifier

    return modifier.composed {
      val stableId = block.identity.stableId
      val selColor = LocalMarkdownTheme.current.linkColor.copy(alpha = 0.3f)

      // Keyed on block and controller, so a change to either disposes the old registration before
      // putSpan runs again.
      DisposableEffect(block, controller) {
        controller.putSpan(block)
        SelectionDisposable(controller, stableId)
      }

      this
        .onGloballyPositioned { coordinates -> controller.layoutCache.put(stableId, coordinates) }
        .drawWithContent {
          drawContent()

          // Rects are only asked for while a hit exists; otherwise nothing is painted.
          val rects = if (controller.selectionState.hit == null) emptyList() else controller.getSelectionRects(stableId)
          for (rect in rects) {
            drawRect(
              color = selColor,
              topLeft = Offset(rect.left, rect.top),
              size = Size(rect.right - rect.left, rect.bottom - rect.top)
            )
          }
        }
    }
  }
}
