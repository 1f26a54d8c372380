/*
 * Memoizes block layouts, keyed by block identity and the environment values that change layout.
 * Eviction is oldest-inserted-first.
 */
package app.layout

import app.tormerio.LayoutCacheKey
import app.layout2.LayoutBlock
import androidx.compose.ui.unit.LayoutDirection
import doc.model.BlockModel

internal class LayoutCache(
    private val maxEntries: Int = DEFAULT_CAPACITY
) {
    private val cache = LinkedHashMap<Key, LayoutBlock>()
    private var hitCount: Long = 0
    private var missCount: Long = 0

    fun getOrCompute(
        model: BlockModel,
        env: LayoutEnvironment,
        compute: () -> LayoutBlock
    ): LayoutBlock {
        // The key has all four revisions plus width, spacing, direction and epoch, so any change
        // misses. Floats compare by bit pattern, so 0f and -0f give different keys.
        val key = Key(
            stableId = model.identity.stableId,
            contentRevision = model.identity.contentRevision,
            layoutRevision = model.identity.layoutRevision,
            paintRevision = model.identity.paintRevision,
            viewportWidthBits = env.viewportWidth.toBits(),
            blockSpacingBits = env.blockSpacing.toBits(),
            layoutDirection = env.layoutDirection,
            epoch = env.inlineLayoutEpoch,
        )

        val existing = cache[key]
        if (existing != null) {
            hitCount++
            return existing
        }

        // compute runs only on a miss. If it throws, nothing is stored and the miss is not
        // counted.
        val computed = compute()
        missCount++
        cache[key] = computed
        // A LinkedHashMap keeps insertion order and hits do not reorder it, so the first key is
        // always the earliest inserted, even if it is often read.
        while (cache.size > maxEntries) {
            val oldestKey = cache.keys.firstOrNull() ?: break
            cache.remove(oldestKey)
        }

        return computed
    }

    private data class Key(
        val stableId: Long,
        val contentRevision: Long,
        val layoutRevision: Long,
        val paintRevision: Long,
        val viewportWidthBits: Int,
        val blockSpacingBits: Int,
        val layoutDirection: LayoutDirection,
        val epoch: LayoutCacheKey,
    )

    companion object {
        const val DEFAULT_CAPACITY = 2048
    }
}
