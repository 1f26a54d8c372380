package app.tormerio

import be.ac
import bk.i

/**
 * baselinePx is measured from the line's own top and includes the centring padding.
 */
data class TormeRioLine(
    val textStyle: ac,
    val lineWidthPx: Float,
    val lineHeightPx: Float,
    val baselinePx: Float,
    val textAlign: i,
    val items: List<FlowItem>,
)
