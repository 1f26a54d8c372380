/*
 * Draws the two draggable handles of a non-collapsed selection, each in its own non-focusable,
 * unclipped popup centered on the position the controller reports for that handle. Pressing a
 * handle tells the controller which end is moving. Dragging then sends it the accumulated pointer
 * position as a packed offset. When the gesture ends, cancelSelection is called.
 */
package app.selection

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt
import markdown.renderer.LocalMarkdownTheme

/**
 * Serves both as the touch target size and, halved, as the shift that centers the popup on its
 * anchor.
 */
private val handleSize = 40.dp

/**
 * Used both as the stem length and as the knob radius.
 */
private val handleOffset = 6.dp

private val handleStrokeWidth = 2.dp

@Composable
internal fun SelectionHandlesHost(controller: SelectionController) {
    val state = controller.selectionState
    val sel = state.hit ?: return
    // A collapsed selection, with start equal to end, shows no handles. Neither does a drag phase
    // that is set while the state is inactive.
    if (sel.start == sel.end) return
    if (state.dragPhase != DragPhase.None && !state.active) return

    SelectionHandlePopup(
        controller,
        DragPhase.Start
    )
    SelectionHandlePopup(
        controller,
        DragPhase.End
    )
}

@Composable
private fun SelectionHandlePopup(
    controller: SelectionController,
    handle: DragPhase
) {
    // With no reported position for this handle, its popup is not shown at all.
    val position = controller.getHandlePosition(handle) ?: return
    val density = LocalDensity.current
    val handleSizePx = with(density) { handleSize.toPx() }
    // Keeps the latest anchor readable inside the pointerInput coroutine. That coroutine is keyed
    // only on controller and handle, so it is not restarted when the position changes.
    val cachedOffset = rememberUpdatedState(position.positionInRoot)
    // Example: 40dp at density 2 is 80px, so an anchor at (100, 200) places the popup at (60,
    // 160).
    val posInRoot = position.positionInRoot

    // Center the handle popup on the anchor position
    val popupOffset = IntOffset(
        x = (posInRoot.x - handleSizePx / 2f).roundToInt(),
        y = (posInRoot.y - handleSizePx / 2f).roundToInt()
    )
    val handleLabel =
        if (handle == DragPhase.Start) {
            "Markdown selection start handle"
        } else {
            "Markdown selection end handle"
        }
    val handleColor = LocalMarkdownTheme.current.linkColor
    Popup(
        alignment = Alignment.TopStart,
        offset = popupOffset,
        properties = PopupProperties(
            focusable = false,
            clippingEnabled = false
        )
    ) {
        SelectionHandleContent(
            label = handleLabel,
            controller = controller,
            handle = handle,
            cachedOffset = cachedOffset,
            color = handleColor
        )
    }
}

@Composable
private fun SelectionHandleContent(
    label: String,
    controller: SelectionController,
    handle: DragPhase,
    cachedOffset: State<Offset>,
    color: Color
) {
    val modifier = Modifier
        .size(handleSize)
        .semantics {
            contentDescription = label
        }
        .pointerInput(controller, handle) {
            awaitEachGesture {
                // requireUnconsumed = false lets the handle start a drag even when another node
                // has already consumed the press.
                val down = awaitFirstDown(requireUnconsumed = false)
                // Starts from the anchor at press time and adds each move delta, so the finger is
                // followed without re-reading the position mid-drag.
                var currentOffset = cachedOffset.value

                controller.setSelectionMode(handle)
                // Consuming the press and each move keeps other pointer handlers from acting on
                // this gesture.
                down.consume()

                try {
                    drag(down.id) { change ->
                        currentOffset += change.positionChange()
                        controller.moveSelectionHandle(currentOffset.packedValue)
                        change.consume()
                    }
                } finally {
                    // Runs on release and on coroutine cancellation alike, so every
                    // setSelectionMode above is paired with cancelSelection.
                    controller.cancelSelection()
                }
            }
        }
    Canvas(modifier = modifier) {
        drawSelectionHandles(color)
    }
}

private fun DrawScope.drawSelectionHandles(color: Color) {
    val offsetPx = handleOffset.toPx()
    val strokeWidthPx = handleStrokeWidth.toPx()
    // The stem hangs down from the box center, which the popup offset placed on the anchor.
    val anchor = center

    drawLine(
        color = color,
        start = anchor,
        end = Offset(anchor.x, anchor.y + offsetPx),
        strokeWidth = strokeWidthPx,
        cap = StrokeCap.Round
    )
    // The knob center sits 1.75 × 6dp = 10.5dp below the anchor, so the knob spans 4.5dp to 16.5dp
    // and covers the 6dp stem end. With a 20dp half-box, it stays inside the 40dp canvas.
    drawCircle(
        color = color,
        radius = offsetPx,
        center = Offset(anchor.x, anchor.y + offsetPx * 1.75f)
    )
}
