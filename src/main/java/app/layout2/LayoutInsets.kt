/*
 * Offsets for four edges, where any side left unset defaults to zero.
 */
package app.layout2

internal data class LayoutInsets(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f
)
