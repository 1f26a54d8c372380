/*
 * Holds one unwrapped text measurement in pixels: width, height and first baseline.
 */
package app.tormerio

internal data class MeasuredText(
    val widthPx: Float,
    val heightPx: Float,
    val baselinePx: Float,
)
