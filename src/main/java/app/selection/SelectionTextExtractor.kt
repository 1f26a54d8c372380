/*
 * Copies selected text out of a selection index, joining one piece per block, from the start
 * block's order to the end block's, with newlines. A missing entry or reversed order yields an
 * empty string.
 */
package app.selection

internal object SelectionTextExtractor {
  internal fun extractSelectedText(index: SelectionIndex, range: SelectionRange): String {
    if (index.isEmpty()) return ""

    val startEntry = index.findEntry(range.start.blockStableId) ?: return ""
    val endEntry = index.findEntry(range.end.blockStableId) ?: return ""

    val startOrder = startEntry.order
    val endOrder = endEntry.order
    if (startOrder > endOrder) return ""

    val parts = mutableListOf<String>()
    for (e in index.entries) {
      if (e.order !in startOrder..endOrder) continue

      // Only the first and last blocks are cut at the anchors; a block whose range collapses still
      // adds an empty line.
      val from = if (e.order == startOrder) range.start.charInBlock.coerceIn(0, e.totalChars) else 0
      val to = if (e.order == endOrder) range.end.charInBlock.coerceIn(0, e.totalChars) else e.totalChars
      if (to <= from) {
        parts += ""
        continue
      }
      parts += e.text.substring(from, to)
    }

    return parts.joinToString("\n")
  }
}
