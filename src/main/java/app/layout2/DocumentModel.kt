/*
 * Represents a whole laid-out document: identity, the ordered top-level blocks, the total size and
 * the metadata. Equality walks every block through its own equals, so one changed block, or the
 * same blocks in another order, makes two models unequal.
 */
package app.layout2

import app.hash.LayoutIdentity

class DocumentModel(
    private val identity: LayoutIdentity,
    val blocks: List<LayoutBlock>,
    private val totalSize: LayoutSize,
    val metadata: DocumentMetadata,
) {
    override fun hashCode(): Int =
        ((identity.hashCode() * 31 + blocks.hashCode()) * 31 + totalSize.hashCode()) * 31 + metadata.hashCode()

    override fun equals(other: Any?): Boolean =
        other is DocumentModel &&
            identity == other.identity &&
            blocks == other.blocks &&
            totalSize == other.totalSize &&
            metadata == other.metadata

    /**
     * Logs print this as InternalLayoutDocumentModel.
     */
    override fun toString(): String =
        "InternalLayoutDocumentModel(identity=$identity, blocks=$blocks, totalSize=$totalSize, metadata=$metadata)"
}
