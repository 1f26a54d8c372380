/*
 * A LayoutBlock wrapping a document table model, fully qualified because it shares this class's
 * simple name, along with column widths and laid-out row groups.
 */
package app.layout2

import app.hash.LayoutIdentity

data class TableBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val block: doc.model.TableBlockModel,
    val columnWidths: List<Float>,
    val rows: List<LayoutTableRowGroup>
) : LayoutBlock {
    companion object {
        /**
         * Document table FLAGS or LayoutIdentity.FLAGS; the LayoutRect terms are 0.
         */
        @JvmField val FLAGS = doc.model.TableBlockModel.FLAGS or LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
