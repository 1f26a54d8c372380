/*
 * Pairs the start and end anchors of a selection across blocks.
 */
package app.selection

internal data class SelectionRange(
  val start: SelectionAnchor,
  val end: SelectionAnchor,
)
