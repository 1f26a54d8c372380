/*
 * Maps one laid-out run, by line and run index, to block characters.
 */
package app.selection

import app.layout2.LayoutInlineRun

internal data class SelectionRunSpan(
  val lineIndex: Int,
  val runIndex: Int,
  val run: LayoutInlineRun,
  val text: String,
  /** Inclusive. */
  val charStart: Int,
  /** Exclusive. */
  val charEnd: Int,
)
