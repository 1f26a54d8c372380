package app.selection

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Backed by snapshot state, so composables reading these maps recompose on put and remove.
 */
internal class LayoutCache {
    /**
     * Layouts keyed by block stable id.
     */
    private val layoutsById = mutableStateMapOf<Long, LayoutCoordinates>()
    /**
     * Fragments derived from the registered layouts, keyed by the same ids.
     */
    private val snapshotsById = mutableStateMapOf<Long, SelectionLayoutSnapshot>()
    /**
     * A plain field, so writes are observed only through selectionState.
     */
    private var lastLayoutInternal: LayoutCoordinates? = null
    /**
     * Fragment derived from [lastLayout]; null when no usable layout is set.
     */
    var selectionState: SelectionLayoutSnapshot? by mutableStateOf(null)
        private set
    var lastLayout: LayoutCoordinates?
        get() = lastLayoutInternal
        set(value) {
            lastLayoutInternal = value
            // Recomputed on each set. It is null when the value is null or it is not attached.
            selectionState = value
                ?.takeIf { it.isAttached }
                ?.let(::snapshotOf)
        }
    /**
     * Both maps are written together, so each id keeps a layout paired with its fragment. The
     * fragment is built even when it is not attached.
     */
    fun put(stableId: Long, layout: LayoutCoordinates) {
        layoutsById[stableId] = layout
        snapshotsById[stableId] = snapshotOf(layout)
    }
    fun remove(stableId: Long) {
        layoutsById.remove(stableId)
        snapshotsById.remove(stableId)
    }
    /**
     * A stored layout that is not attached reads as absent here, while its fragment stays
     * retrievable.
     */
    fun getLayout(stableId: Long): LayoutCoordinates? = layoutsById[stableId]?.takeIf { it.isAttached }
    fun getSnapshot(stableId: Long): SelectionLayoutSnapshot? = snapshotsById[stableId]
    /**
     * Returns a filtered list of entries that have layouts available.
     */
    fun filterEntries(index: SelectionIndex): List<SelectionBlockEntry> =
        index.entries.filter { getLayout(it.stableId) != null }
    private fun snapshotOf(layout: LayoutCoordinates): SelectionLayoutSnapshot =
        SelectionLayoutSnapshot.from(layout)
}
