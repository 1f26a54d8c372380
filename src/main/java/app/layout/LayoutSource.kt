/*
 * Serves a finished DocumentModel as a BlockSource. Index lookups go straight to its block list,
 * and each block's stableId is its key.
 */
package app.layout

import app.layout2.DocumentMetadata
import app.layout2.DocumentModel
import app.layout2.LayoutBlock

internal class LayoutSource(
    private val layout: DocumentModel
) : BlockSource {
    override fun blockCount(): Int = layout.blocks.size
    override fun getMetadata(): DocumentMetadata = layout.metadata

    override fun blockKey(index: Int): Long {
        val block = layout.blocks[index]
        return block.identity.stableId
    }

    override fun block(index: Int): LayoutBlock {
        return layout.blocks[index]
    }

    /**
     * Prefetch only defers to the interface's default.
     */
    override fun prefetch(index: Int) {
        super.prefetch(index)
    }
}
