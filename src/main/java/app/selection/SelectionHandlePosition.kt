package app.selection

import androidx.compose.ui.geometry.Offset

/**
 * Position of a selection handle in root coordinates.
 */
data class SelectionHandlePosition(val positionInRoot: Offset)
