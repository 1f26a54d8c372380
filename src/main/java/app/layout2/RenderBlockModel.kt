/*
 * Wraps a document BlockModel as a LayoutBlock with its identity, outer and content frames, and
 * laid-out children, which default to empty.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.BlockModel

data class RenderBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val block: BlockModel,
    val children: List<LayoutBlock> = emptyList()
) : LayoutBlock {
    companion object {
        /**
         * Since LayoutRect.FLAGS is 0, this equals LayoutIdentity.FLAGS.
         */
        @JvmField val FLAGS = LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
