/*
 * A LayoutBlock pairing a document tab model with its frames and TabGroup list; it shares its
 * simple name with doc.model.TabBlockModel, so that type is fully qualified.
 */
package app.layout2

import app.hash.LayoutIdentity

data class TabBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val block: doc.model.TabBlockModel,
    val tabs: List<TabGroup>
) : LayoutBlock {
    companion object {
        /**
         * Combines the document model's FLAGS with LayoutIdentity.FLAGS; the LayoutRect terms add
         * nothing because they are 0.
         */
        @JvmField val FLAGS = doc.model.TabBlockModel.FLAGS or LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
