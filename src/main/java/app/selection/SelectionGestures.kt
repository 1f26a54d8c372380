package app.selection

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

// ===========================================================================
// Gesture composition helpers
// ===========================================================================

/**
 * Applies selection gestures to a [Modifier] chain.
 *
 * A drag after a long press starts and extends the selection; a tap ends the
 * selection gesture.
 */
internal fun Modifier.selectionGestures(controller: SelectionController): Modifier = this
    .pointerInput(controller) {
        detectDragGesturesAfterLongPress(
            onDragStart = { pos -> controller.startSelectionFromTouch(pos.packedValue) },
            onDragEnd = { controller.dismissSelection() },
            onDragCancel = { controller.dismissSelection() },
            onDrag = { change, _ ->
                controller.extendSelectionFromTouch(change.position.packedValue)
                change.consume()
            },
        )
    }
    .pointerInput(controller) {
        detectTapGestures(onTap = { controller.endSelectionGesture() })
    }

// ===========================================================================
// Platform toolbar integration
// ===========================================================================

/**
 * Shows the platform text toolbar with copy and select-all actions once a
 * selection is committed and no drag is in progress.
 *
 * Place this composable inside the composition tree where the [controller] is accessible.
 */
@Composable
internal fun SelectionToolbarHost(controller: SelectionController) {
    val textToolbar = LocalTextToolbar.current
    val committed = controller.selectionState.hit
    val toolbarRequests = controller.selectionState.toolbarRequests
    val dragPhase = controller.selectionState.dragPhase

    var selectionCopyToolbarShown by remember(controller) { mutableStateOf(false) }

    LaunchedEffect(committed, toolbarRequests, dragPhase) {
        // Any key change cancels and restarts this effect, and a missing selection or an active
        // drag hides the toolbar.
        if (committed == null || dragPhase != DragPhase.None) {
            selectionCopyToolbarShown = false
            textToolbar.hide()
            return@LaunchedEffect
        }

        // No menu is shown while toolbarRequests is 0. Without bounds the flag stays false, so a later
        // hide never resets the selection.
        if (toolbarRequests > 0) {
            val bounds = controller.selectionBounds ?: return@LaunchedEffect
            textToolbar.showMenu(
                rect = bounds,
                onCopyRequested = {
                    controller.copySelectedText()
                    controller.resetSelectionState()
                },
                onSelectAllRequested = { controller.selectAll() },
            )
            // Setting this flag restarts the second effect, which starts watching for the toolbar
            // to hide.
            selectionCopyToolbarShown = true
        }
    }

    // Once the toolbar has been shown and is then hidden, clear the selection.
    LaunchedEffect(textToolbar, committed, dragPhase, selectionCopyToolbarShown) {
        if (committed == null || dragPhase != DragPhase.None || !selectionCopyToolbarShown) {
            return@LaunchedEffect
        }

        // This is seeded from the current status, so a toolbar already showing when collection
        // starts still counts. A Hidden seen before any Shown never clears the selection.
        var wasShown = textToolbar.status == TextToolbarStatus.Shown
        snapshotFlow { textToolbar.status }.collect { tbStatus ->
            when (tbStatus) {
                TextToolbarStatus.Shown -> wasShown = true
                TextToolbarStatus.Hidden -> if (wasShown) {
                    // Live state is re-read because the keys captured at launch may be stale by
                    // the time the toolbar hides.
                    if (controller.selectionState.hit != null &&
                        controller.selectionState.dragPhase == DragPhase.None
                    ) {
                        selectionCopyToolbarShown = false
                        controller.resetSelectionState()
                    }
                }
            }
        }
    }
}
