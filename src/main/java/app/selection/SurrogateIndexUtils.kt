/*
 * Clamps an index into the text and moves it back off the middle of a surrogate pair.
 */
package app.selection

internal fun CharSequence.snapToCodePointBoundary(index: Int): Int {
  val i = index
  if (i <= 0) return 0
  if (i >= length) return length

  val before = this[i - 1]
  val atAfter = this[i]
  if (before.isHighSurrogate() && atAfter.isLowSurrogate()) return i - 1
  return i
}
