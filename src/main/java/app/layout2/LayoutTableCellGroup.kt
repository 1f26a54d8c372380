/*
 * Describes one laid-out table cell: identity, outer frame, content frame, an optional source
 * cell, an alignment ordinal and a header flag. LayoutTableRowGroup holds an ordered list of
 * these. The copy helper stands in for a data class copy, letting callers change single fields
 * while the private identity and content frame carry over.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.TableCellBlockModel

class LayoutTableCellGroup(
    private val identity: LayoutIdentity,
    val frame: LayoutRect,
    private val contentFrame: LayoutRect,
    val cell: TableCellBlockModel?,
    val alignmentOrdinal: Int,
    val isHeader: Boolean,
) {
    /**
     * Each argument defaults to this instance's value. For example, copy(isHeader = true) keeps
     * all five other fields and flips only the header flag. The result is always a new object;
     * this one is never changed.
     */
    fun copy(
        identity: LayoutIdentity = this.identity,
        frame: LayoutRect = this.frame,
        contentFrame: LayoutRect = this.contentFrame,
        cell: TableCellBlockModel? = this.cell,
        alignmentOrdinal: Int = this.alignmentOrdinal,
        isHeader: Boolean = this.isHeader,
    ): LayoutTableCellGroup =
        LayoutTableCellGroup(identity, frame, contentFrame, cell, alignmentOrdinal, isHeader)

    /**
     * A null cell hashes as 0, so groups without a source cell still hash consistently with
     * equals.
     */
    override fun hashCode(): Int =
        ((((identity.hashCode() * 31 + frame.hashCode()) * 31 + contentFrame.hashCode()) * 31 + cell.hashCode()) * 31 +
            alignmentOrdinal.hashCode()) * 31 + isHeader.hashCode()

    override fun equals(other: Any?): Boolean =
        other is LayoutTableCellGroup &&
            identity == other.identity &&
            frame == other.frame &&
            contentFrame == other.contentFrame &&
            cell == other.cell &&
            alignmentOrdinal == other.alignmentOrdinal &&
            isHeader == other.isHeader

    override fun toString(): String =
        "LayoutTableCellGroup(identity=$identity, frame=$frame, contentFrame=$contentFrame, cell=$cell, alignmentOrdinal=$alignmentOrdinal, isHeader=$isHeader)"
}
