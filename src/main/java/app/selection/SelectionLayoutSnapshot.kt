/*
 * Captures a layout's window position and size as an immutable value. Because the constructor is
 * private, instances come only from from, which reads both values from LayoutCoordinates.
 */
package app.selection

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntSize

data class SelectionLayoutSnapshot private constructor(
    val positionInWindow: Offset,
    val size: IntSize
) {
    companion object {
        /** Snapshot of [coordinates]' window position and size. */
        fun from(coordinates: LayoutCoordinates): SelectionLayoutSnapshot =
            SelectionLayoutSnapshot(coordinates.positionInWindow(), coordinates.size)
    }
}
