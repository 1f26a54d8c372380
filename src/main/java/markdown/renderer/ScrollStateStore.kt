/*
 * Tracks a scroll position and one bring-into-view requester for each group key. Positions live in
 * a Compose snapshot map, are written with setScroll or setLazyListPosition, and are read back by
 * key. notifyListener asks the group's registered requester to bring its content into view.
 */
package markdown.renderer

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.mutableStateMapOf

internal class ScrollStateStore {
    private val listeners = mutableMapOf<String, BringIntoViewRequester>()
    private val positions = mutableStateMapOf<String, ScrollPosition>()

    /**
     * A later listener for the same key replaces the earlier one.
     */
    fun addListener(groupKey: String, listener: BringIntoViewRequester) {
        listeners[groupKey] = listener
    }

    fun removeListener(groupKey: String, listener: BringIntoViewRequester) {
        // The identity check stops a stale listener's removal from dropping a newer one registered
        // under the same key.
        if (listeners[groupKey] === listener) {
            listeners.remove(groupKey)
        }
    }

    fun setScroll(groupKey: String, value: Int) {
        positions[groupKey] = ScrollPosition.Scroll(value)
    }

    fun setLazyListPosition(groupKey: String, index: Int, offset: Int) {
        positions[groupKey] = ScrollPosition.LazyList(index = index, offset = offset)
    }

    fun getPosition(groupKey: String): ScrollPosition? = positions[groupKey]

    /**
     * Returns false when no listener is registered for the key. Otherwise it suspends until
     * bringIntoView returns, then returns true.
     */
    suspend fun notifyListener(groupKey: String): Boolean {
        val listener = listeners[groupKey] ?: return false
        listener.bringIntoView()
        return true
    }
}
