/*
 * Represents a laid-out table-of-contents block: its frames, the entry groups and the doc.model
 * TocBlockModel it came from. That source type is written with its full package because it shares
 * this class's simple name.
 */
package app.layout2

import app.hash.LayoutIdentity

class TocBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    private val contentFrame: LayoutRect,
    private val block: doc.model.TocBlockModel,
    val entries: List<LayoutTocEntryGroup>,
) : LayoutBlock {
    override fun hashCode(): Int =
        (((identity.hashCode() * 31 + frame.hashCode()) * 31 + contentFrame.hashCode()) * 31 + block.hashCode()) * 31 +
            entries.hashCode()

    /**
     * Compares the source block with doc.model's own equality, then the entry groups in order.
     */
    override fun equals(other: Any?): Boolean =
        other is TocBlockModel &&
            identity == other.identity &&
            frame == other.frame &&
            contentFrame == other.contentFrame &&
            block == other.block &&
            entries == other.entries

    override fun toString(): String =
        "LayoutTocBlockModel(identity=$identity, frame=$frame, contentFrame=$contentFrame, block=$block, entries=$entries)"
}
