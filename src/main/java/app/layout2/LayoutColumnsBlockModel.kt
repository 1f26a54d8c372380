/*
 * Lays out a columns block as a LayoutBlock, keeping the source model next to one
 * LayoutColumnGroup for each column.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.ColumnsLayoutBlockModel

internal data class LayoutColumnsBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val block: ColumnsLayoutBlockModel,
    val columns: List<LayoutColumnGroup>
) : LayoutBlock {
    companion object {
        /**
         * Combines the source model's flags with the frame and identity flags by bitwise OR, so a
         * bit set in any operand is set here.
         */
        const val FLAGS = ColumnsLayoutBlockModel.FLAGS or LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
