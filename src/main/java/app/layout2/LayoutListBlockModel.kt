/*
 * Lays out a list block as a LayoutBlock whose items hold one LayoutListItemGroup for each list
 * item.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.ListBlockModel

internal data class LayoutListBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val block: ListBlockModel,
    val items: List<LayoutListItemGroup>
) : LayoutBlock {
    companion object {
        /**
         * Bitwise OR of the list model, frame and identity flags.
         */
        const val FLAGS =
            ListBlockModel.FLAGS or LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
