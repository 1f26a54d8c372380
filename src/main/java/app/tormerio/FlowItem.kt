/*
 * Items that a line layout places in a row: measured text with its baseline, or an inline
 * placeholder sized by width and height with alternate text. Both kinds carry optional source
 * offsets.
 */
package app.tormerio

import androidx.compose.ui.text.AnnotatedString
import markdown.inline.PlaceholderId

/**
 * One item placed on a [TormeRioLine]: measured text or an inline placeholder.
 */
sealed interface FlowItem {
    data class Text(
        val text: AnnotatedString,
        val widthPx: Float,
        val heightPx: Float,
        val baselinePx: Float,
        val sourceStart: Int?,
        val sourceEnd: Int?,
    ) : FlowItem

    data class Placeholder(
        val id: PlaceholderId,
        val widthPx: Float,
        val heightPx: Float,
        val alternateText: String,
        val sourceStart: Int?,
        val sourceEnd: Int?,
    ) : FlowItem
}
