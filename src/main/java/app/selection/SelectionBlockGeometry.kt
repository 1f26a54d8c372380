package app.selection

import app.layout2.LayoutBlock

/**
 * Per-block geometry needed for point-to-character hit testing.
 */
internal data class SelectionBlockGeometry(
    val stableId: Long,
    val block: LayoutBlock,
    val runs: List<SelectionRunSpan>,
)
