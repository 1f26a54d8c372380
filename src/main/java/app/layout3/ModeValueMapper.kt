package app.layout3

import alignment.BoxAlignments
import table.TableModel

/**
 * Utility for mapping ColumnAlignment values to BoxAlignments mode values.
 */
object ModeValueMapper {
  /**
   * NONE maps to start(). The when has no else branch, so adding an enum constant fails
   * compilation here.
   */
  fun resolveModeValue(alignment: TableModel.ColumnAlignment): Int {
    return when (alignment) {
      TableModel.ColumnAlignment.LEFT -> BoxAlignments.left()
      TableModel.ColumnAlignment.RIGHT -> BoxAlignments.right()
      TableModel.ColumnAlignment.CENTER -> BoxAlignments.center()
      TableModel.ColumnAlignment.NONE -> BoxAlignments.start()
    }
  }
}
