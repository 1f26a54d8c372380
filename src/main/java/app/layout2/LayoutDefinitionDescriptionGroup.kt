/*
 * Holds a laid-out definition description, which is one LayoutDefinitionItem of a definition list
 * and carries its own list of child blocks.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.DefinitionDescriptionBlockModel

internal data class LayoutDefinitionDescriptionGroup(
    val identity: LayoutIdentity,
    val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val item: DefinitionDescriptionBlockModel,
    val children: List<LayoutBlock>
) : LayoutDefinitionItem {
    companion object {
        /**
         * Bitwise OR of the description model, frame and identity flags.
         */
        const val FLAGS = DefinitionDescriptionBlockModel.FLAGS or LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
