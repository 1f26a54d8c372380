/*
 * Describes one laid-out table row: identity, outer and content frames, a header flag and the
 * ordered cell groups. Equality and hashing compare the cell list element by element, so
 * reordering cells makes two rows unequal.
 */
package app.layout2

import app.hash.LayoutIdentity

class LayoutTableRowGroup(
    private val identity: LayoutIdentity,
    val frame: LayoutRect,
    private val contentFrame: LayoutRect,
    private val isHeader: Boolean,
    val cells: List<LayoutTableCellGroup>,
) {
    /**
     * Combines fields in the same order equals checks them.
     */
    override fun hashCode(): Int =
        (((identity.hashCode() * 31 + frame.hashCode()) * 31 + contentFrame.hashCode()) * 31 + isHeader.hashCode()) * 31 +
            cells.hashCode()

    override fun equals(other: Any?): Boolean =
        other is LayoutTableRowGroup &&
            identity == other.identity &&
            frame == other.frame &&
            contentFrame == other.contentFrame &&
            isHeader == other.isHeader &&
            cells == other.cells

    override fun toString(): String =
        "LayoutTableRowGroup(identity=$identity, frame=$frame, contentFrame=$contentFrame, isHeader=$isHeader, cells=$cells)"
}
