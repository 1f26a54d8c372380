package app.layout3

import androidx.compose.ui.text.style.TextAlign
import table.Alignment

/**
 * Utility for mapping ColumnAlignment values to TextAlign values.
 */
object TextAlignMapper {
  /**
   * NONE maps to Start. The when has no else branch, so adding an enum constant fails
   * compilation here.
   */
  fun resolveTextAlign(alignment: Alignment.ColumnAlignment): TextAlign {
    return when (alignment) {
      Alignment.ColumnAlignment.LEFT -> TextAlign.Left
      Alignment.ColumnAlignment.RIGHT -> TextAlign.Right
      Alignment.ColumnAlignment.CENTER -> TextAlign.Center
      Alignment.ColumnAlignment.NONE -> TextAlign.Start
    }
  }
}
