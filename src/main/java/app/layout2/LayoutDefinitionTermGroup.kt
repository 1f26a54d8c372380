/*
 * Holds a laid-out definition term, which wraps a single LayoutInlineBlockModel where a
 * description holds a list of child blocks.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.DefinitionTermBlockModel

internal data class LayoutDefinitionTermGroup(
    val identity: LayoutIdentity,
    val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val item: DefinitionTermBlockModel,
    val inline: LayoutInlineBlockModel
) : LayoutDefinitionItem {
    companion object {
        /**
         * The first three operands match those of LayoutInlineBlockModel.FLAGS, and OR-ing a value
         * again adds no bits.
         */
        const val FLAGS = LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS or
            DefinitionTermBlockModel.FLAGS or LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
