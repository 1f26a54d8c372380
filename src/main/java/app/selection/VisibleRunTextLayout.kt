package app.selection

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult
import kotlin.ranges.coerceIn

/**
 * Text layout of a visible run, with the run's start offset in the block text
 * and the run's position used to translate between run-local and layout coordinates.
 */
internal data class VisibleRunTextLayout(
  val result: TextLayoutResult,
  val textStart: Int = 0,
  val runX: Float = 0f,
  val runY: Float = 0f,
) {
  /**
   * The offset is run-local. textStart moves it into the layout text, and it is clamped to that
   * text's length. Subtracting runX gives an x relative to the run.
   */
  fun getXForIndex(offset: Int): Float =
    result.getHorizontalPosition(
      (textStart + offset).coerceIn(0, result.layoutInput.text.length),
      true,
    ) - runX

  /**
   * The result is not clamped and can be negative or past the run's end; layout offset 12 with
   * textStart 10 gives 2.
   */
  fun getOffsetAt(x: Float, y: Float): Int =
    result.getOffsetForPosition(Offset(x + runX, y + runY)) - textStart
}
