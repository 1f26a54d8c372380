/*
 * Memoizes inline render results per node. Any change to the layout epoch, node id, content
 * revision or style gives a new key.
 */
package app.tormerio

import androidx.compose.ui.text.TextStyle
import markdown.inline.InlineRenderResult

/**
 * Inline render results keyed by epoch, node id, content revision and style.
 */
internal class NodeCache(maxEntries: Int = 1024) {
    /**
     * Every entry is estimated at zero bytes and the byte limit is unbounded, so only the entry
     * count causes eviction.
     */
    private val entries = LruCache<NodeKey, InlineRenderResult>(
        maxEntries = maxEntries,
        maxBytes = Long.MAX_VALUE,
        estimateBytes = { 0L },
    )

    fun getOrCompute(
        epoch: LayoutCacheKey,
        stableId: Long,
        contentRevision: Long,
        style: TextStyle,
        compute: () -> InlineRenderResult,
    ): InlineRenderResult = entries.getOrCompute(NodeKey(epoch, stableId, contentRevision, Bounds.from(style)), compute)

    /**
     * The style is wrapped in Bounds, so it is compared by equality.
     */
    private data class NodeKey(
        val epoch: LayoutCacheKey,
        val stableId: Long,
        val contentRevision: Long,
        val style: Bounds,
    )
}
