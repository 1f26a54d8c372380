/*
 * Table row marked as header or body, holding its cells in order.
 */
package doc.model

import app.hash.LayoutIdentity

data class TableRowBlockModel(
    val identity: LayoutIdentity,
    val isHeader: Boolean,
    val cells: List<TableCellBlockModel>
)
