package app.selection

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable reactive selection state.
 * Any mutation triggers Compose recomposition.
 */
internal class SelectionState {
    var hit: SelectionRange? by mutableStateOf(null)
    /**
     * None is the starting value and the value reset() restores.
     */
    var dragPhase: DragPhase by mutableStateOf(DragPhase.None)
    var active: Boolean by mutableStateOf(false)
    var toolbarRequests: Int by mutableStateOf(0)
    /**
     * Reading this reads hit, so callers recompose whenever hit is replaced.
     */
    val hasHit: Boolean get() = hit != null
    /**
     * Resets all selection state (hit, drag phase, active, caret).
     * Does NOT clear layout cache — call separately if needed.
     */
    fun reset() {
        hit = null
        dragPhase = DragPhase.None
        active = false
        toolbarRequests = 0
    }
}
