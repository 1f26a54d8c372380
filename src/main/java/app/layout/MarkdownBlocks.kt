package app.layout

import app.layout2.DocumentMetadata
import app.layout2.LayoutBlock
import doc.model.RenderDocumentModel

/**
 * Lazy [BlockSource] backed by a [RenderDocumentModel].
 *
 * Laid-out blocks are cached by index. An optional [LayoutCache] interceptor is asked first;
 * when it gives no result, the [LayoutEngine] lays out the block.
 */
internal class MarkdownBlocks(
    private val blocks: RenderDocumentModel,
    private val styles: LayoutEnvironment,
    private val blockFactory: DocumentLayoutEngine,
    private val interceptor: LayoutCache?,
) : BlockSource {

    private val cache = mutableMapOf<Int, LayoutBlock>()

    /** Number of prefetch requests for valid indices. */
    private var accessCount: Int = 0

    private val metadata: DocumentMetadata = blockFactory.buildAnchorIndex(blocks)

    override fun getMetadata(): DocumentMetadata = metadata

    override fun blockCount(): Int = blocks.blocks.size

    override fun blockKey(index: Int): Long = blocks.blocks[index].identity.stableId

    override fun block(index: Int): LayoutBlock {
        require(index in 0 until blockCount()) { "Markdown block index out of bounds: $index" }
        // Blocks are cached by index, not by blockKey, so a laid-out block stays for the life of
        // this source.
        return cache[index] ?: run {
            val k = blocks.blocks[index]
            val b = interceptor?.getOrCompute(k, styles) {
                blockFactory.layoutBlock(k, styles)
            } ?: blockFactory.layoutBlock(k, styles)
            cache[index] = b
            b
        }
    }

    override fun prefetch(index: Int) {
        // Out-of-range indices are ignored without throwing and are not counted.
        if (index < 0 || index >= blockCount()) return
        accessCount++
        block(index)
    }
}
