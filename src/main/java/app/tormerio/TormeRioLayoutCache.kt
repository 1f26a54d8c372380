/*
 * Caches inline flow layouts in an LRU bounded both by entry count and by an estimated byte size.
 * Each layout is keyed by epoch, layout revision, exact width, line limit and a value derived from
 * the text style.
 */
package app.tormerio

import androidx.compose.ui.text.TextStyle

internal class TormeRioLayoutCache(
    private val maxEntries: Int = 2048,
    private val maxEstimatedBytes: Long = 32L * 1024L * 1024L,
) {

    /**
     * Sizes come from LayoutSizeEstimator's rough per-line and per-character byte counts.
     */
    private val entries = LruCache<TormeRioLayoutCacheKey, TormeRioLayout>(
        maxEntries = maxEntries,
        maxBytes = maxEstimatedBytes,
        estimateBytes = LayoutSizeEstimator::estimateTormeRioLayoutBytes,
    )

    fun getOrCompute(
        epoch: LayoutCacheKey,
        layoutRevision: Long,
        widthPx: Float,
        maxLines: Int,
        style: TextStyle,
        compute: () -> TormeRioLayout,
    ): TormeRioLayout {
        // Width is compared by its float bits, so even slightly different widths get separate
        // entries.
        val key = TormeRioLayoutCacheKey(
            epoch = epoch,
            layoutRevision = layoutRevision,
            widthBits = widthPx.toBits(),
            maxLines = maxLines,
            styleIdentity = Bounds.from(style),
        )
        return entries.getOrCompute(key) { compute() }
    }

    /**
     * Cache key for a computed inline flow layout.
     */
    private data class TormeRioLayoutCacheKey(
        val epoch: LayoutCacheKey,
        val layoutRevision: Long,
        val widthBits: Int,
        val maxLines: Int,
        val styleIdentity: Bounds,
    )
}
