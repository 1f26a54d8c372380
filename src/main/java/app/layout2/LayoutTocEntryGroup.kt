/*
 * Wraps one table-of-contents entry model with its layout identity, outer frame and content frame.
 * Only the entry is public. TocBlockModel keeps an ordered list of these, and all four fields
 * count in equality.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.TocEntryBlockModel

class LayoutTocEntryGroup(
    private val identity: LayoutIdentity,
    private val frame: LayoutRect,
    private val contentFrame: LayoutRect,
    val entry: TocEntryBlockModel,
) {
    /**
     * Folds fields with the 31 multiplier in the order equals checks them.
     */
    override fun hashCode(): Int =
        ((identity.hashCode() * 31 + frame.hashCode()) * 31 + contentFrame.hashCode()) * 31 + entry.hashCode()

    override fun equals(other: Any?): Boolean =
        other is LayoutTocEntryGroup &&
            identity == other.identity &&
            frame == other.frame &&
            contentFrame == other.contentFrame &&
            entry == other.entry

    override fun toString(): String =
        "LayoutTocEntryGroup(identity=$identity, frame=$frame, contentFrame=$contentFrame, entry=$entry)"
}
