package app.selection

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * Window position and pixel size; the constructor is private to this class.
 */
data class SelectionLayoutSnapshot private constructor(
    val positionInWindow: Offset,
    val size: IntSize
)
