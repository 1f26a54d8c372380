package app.selection

/**
 * Selection anchor: a block stable id and a character offset within that block.
 */
internal data class SelectionAnchor(val blockStableId: Long, val charInBlock: Int)
