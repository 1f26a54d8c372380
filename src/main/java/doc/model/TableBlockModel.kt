/*
 * Table block made of per-column alignments and rows; each row's cells also carry their own
 * alignment.
 */
package doc.model

import app.hash.LayoutIdentity
import table.Alignment.ColumnAlignment

data class TableBlockModel(
    override val identity: LayoutIdentity,
    val columnAlignments: List<ColumnAlignment>,
    val rows: List<TableRowBlockModel>
) : BlockModel {
    companion object {
        const val FLAGS = 0
    }
}
