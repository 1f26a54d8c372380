/*
 * Holds one laid-out bibliography block as an immutable value: its identity, outer frame, content
 * frame, source definition block and entry groups. Equality and hashing cover all five fields, so
 * a change in any entry group makes two block models unequal.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.BibliographyDefinitionBlockModel

class BibliographyBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    private val contentFrame: LayoutRect,
    val block: BibliographyDefinitionBlockModel,
    private val entries: List<LayoutBibliographyEntryGroup>,
) : LayoutBlock {
    /**
     * Folds the fields in declaration order with the 31 multiplier, matching the order equals
     * checks them. Logs print this class as LayoutBibliographyBlockModel.
     */
    override fun hashCode(): Int =
        (((identity.hashCode() * 31 + frame.hashCode()) * 31 + contentFrame.hashCode()) * 31 + block.hashCode()) * 31 +
            entries.hashCode()

    override fun equals(other: Any?): Boolean =
        other is BibliographyBlockModel &&
            identity == other.identity &&
            frame == other.frame &&
            contentFrame == other.contentFrame &&
            block == other.block &&
            entries == other.entries

    override fun toString(): String =
        "LayoutBibliographyBlockModel(identity=$identity, frame=$frame, contentFrame=$contentFrame, block=$block, entries=$entries)"
}
