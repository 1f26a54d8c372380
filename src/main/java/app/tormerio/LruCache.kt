/*
 * Caches computed values and evicts the least recently used entries until both the entry limit and
 * the byte limit hold.
 */
package app.tormerio

/**
 * Least-recently-used cache bounded by entry count and by the estimated bytes of its values.
 */
internal class LruCache<K : Any, V : Any>(
    private val maxEntries: Int,
    private val maxBytes: Long,
    private val estimateBytes: (V) -> Long,
) {
    /**
     * With access order set to true, each read moves its key to the end, so iteration starts at
     * the least recently used entry.
     */
    private val entries = LinkedHashMap<K, V>(16, 0.75f, true)
    private var totalBytes = 0L

    @Synchronized
    fun getOrCompute(key: K, compute: () -> V): V {
        entries[key]?.let { return it }
        val value = compute()
        entries.put(key, value)?.let { totalBytes -= estimateBytes(it) }
        totalBytes += estimateBytes(value)
        val iterator = entries.entries.iterator()
        // The key just added is skipped and at least one entry always remains, so a single
        // oversized value is still kept.
        while ((entries.size > maxEntries || totalBytes > maxBytes) && entries.size > 1 && iterator.hasNext()) {
            val eldest = iterator.next()
            if (eldest.key == key) continue
            totalBytes -= estimateBytes(eldest.value)
            iterator.remove()
        }
        return value
    }
}
