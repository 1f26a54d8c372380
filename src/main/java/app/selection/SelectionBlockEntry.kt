/*
 * One selectable text entry; totalChars is its text length, and order is its index.
 */
package app.selection

internal data class SelectionBlockEntry(
    val stableId: Long,
    val order: Int,
    val totalChars: Int,
    val text: String,
)
