/*
 * Text item holding the grouped runs, their merged text and the box that covers them all.
 */
package app.markdown.compose

import androidx.compose.ui.text.AnnotatedString
import app.tormerio.PlacedRun

internal data class InlineTextPaintItem(
    val placements: List<PlacedRun>,
    val text: AnnotatedString,
    override val x: Int,
    override val y: Int,
    override val width: Int,
    override val height: Int,
) : InlinePaintItem {
    /**
     * Folds the runs' stable ids with factor 31; it serves as the text child's composition key.
     */
    val placementHash: Long = placements.fold(0L) { acc, run ->
        acc * 31 + run.layoutRun.identity.stableId
    }
}
