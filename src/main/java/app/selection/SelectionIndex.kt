/*
 * Indexes selection blocks by stable id so that anchors can be clamped to their block's length and
 * ordered first by block order, then by character offset.
 */
package app.selection

internal class SelectionIndex(val entries: List<SelectionBlockEntry>) {
    /**
     * Uses each entry's own order value, not its list position, and a repeated stableId keeps the
     * last entry.
     */
    private val indexByKey: Map<Long, Int> = entries.associate { it.stableId to it.order }
    private val entryByKey: Map<Long, SelectionBlockEntry> = entries.associateBy { it.stableId }

    fun isEmpty(): Boolean = entries.isEmpty()

    fun findEntry(key: Long) = entryByKey[key]

    fun findIndex(key: Long): Int? = indexByKey[key]

    fun clampPosition(pos: SelectionAnchor): SelectionAnchor? {
        val entry = entryByKey[pos.blockStableId] ?: return null
        // Example: with totalChars 12, a charInBlock of 15 becomes 12 and -3 becomes 0. An
        // in-range anchor is returned unchanged.
        val clamped = pos.charInBlock.coerceIn(0, entry.totalChars)
        return if (clamped == pos.charInBlock) pos else pos.copy(charInBlock = clamped)
    }

    fun comparePositions(a: SelectionAnchor, b: SelectionAnchor): Int {
        // Anchors in unknown blocks rank as order 0.
        val orderA = indexByKey[a.blockStableId] ?: 0
        val orderB = indexByKey[b.blockStableId] ?: 0
        return if (orderA != orderB) {
            orderA.compareTo(orderB)
        } else {
            a.charInBlock.compareTo(b.charInBlock)
        }
    }

    fun sortedRange(a: SelectionAnchor, b: SelectionAnchor): SelectionRange {
        // Equal positions keep a as the start.
        return if (comparePositions(a, b) <= 0) {
            SelectionRange(a, b)
        } else {
            SelectionRange(b, a)
        }
    }

    fun firstPosition(): SelectionAnchor? =
        entries.firstOrNull()?.let {
            SelectionAnchor(it.stableId, 0)
        }

    fun lastPosition(): SelectionAnchor? =
        entries.lastOrNull()?.let {
            SelectionAnchor(it.stableId, it.totalChars)
        }
}
