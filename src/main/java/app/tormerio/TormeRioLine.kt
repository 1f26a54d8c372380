/*
 * One laid-out line: items, pixel width and height, baseline from its top, style, alignment.
 */
package app.tormerio

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

data class TormeRioLine(
    val textStyle: TextStyle,
    val lineWidthPx: Float,
    val lineHeightPx: Float,
    val baselinePx: Float,
    val textAlign: TextAlign,
    val items: List<FlowItem>,
)
