package app.selection

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Backed by snapshot state, so composables reading these maps recompose on put2 and remove.
 */
internal class LayoutCache {
    /**
     * Layouts keyed by block stable id.
     */
    private val layoutsById = mutableStateMapOf<Long, aQ.A>()
    /**
     * Fragments derived from the registered layouts, keyed by the same ids.
     */
    private val selectionsById = mutableStateMapOf<Long, Fragment>()
    /**
     * A plain field, so writes are observed only through selectionState.
     */
    private var lastLayoutInternal: aQ.A? = null
    /**
     * Fragment derived from [lastLayout]; null when no usable layout is set.
     */
    var selectionState: Fragment? by mutableStateOf(null)
        private set
    var lastLayout: aQ.A?
        get() = lastLayoutInternal
        set(value) {
            lastLayoutInternal = value
            // Recomputed on each set. It is null when the value is null or its g() is false.
            selectionState = value
                ?.takeIf { it.g() }
                ?.let(::createSelectionState)
        }
    /**
     * Both maps are written together, so each id keeps a layout paired with its fragment. The
     * fragment is built even when g() is false.
     */
    fun put2(keyedId: Long, layout: aQ.A) {
        layoutsById[keyedId] = layout
        selectionsById[keyedId] = createSelectionState(layout)
    }
    fun remove(stableId: Long) {
        layoutsById.remove(stableId)
        selectionsById.remove(stableId)
    }
    /**
     * A stored layout whose g() is false reads as absent here, while its fragment stays
     * retrievable.
     */
    fun getLayout(stableId: Long): aQ.A? = layoutsById[stableId]?.takeIf { it.g() }
    fun getSelection(stableId: Long): Fragment? = selectionsById[stableId]
    /**
     * Returns a filtered list of entries that have layouts available.
     */
    fun filterEntries(index: SelectionIndex): List<SelectionBlockEntry> =
        index.entries.filter { getLayout(it.stableId) != null }
    private fun createSelectionState(layout: aQ.A): Fragment =
        Fragment(layout.d(az.e.a.a()), layout.b())
}
