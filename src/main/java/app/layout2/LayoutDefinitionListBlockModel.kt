/*
 * Lays out a definition list as a LayoutBlock whose items are term or description groups, kept in
 * list order beside the source model.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.DefinitionListBlockModel

internal data class LayoutDefinitionListBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val block: DefinitionListBlockModel,
    val items: List<LayoutDefinitionItem>
) : LayoutBlock {
    companion object {
        /**
         * Bitwise OR of the list model, frame and identity flags.
         */
        const val FLAGS = DefinitionListBlockModel.FLAGS or LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
