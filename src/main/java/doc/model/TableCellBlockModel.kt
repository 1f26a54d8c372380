/*
 * Table cell with its own alignment, a header flag, and inline content.
 */
package doc.model

import app.hash.LayoutIdentity
import table.Alignment.ColumnAlignment

data class TableCellBlockModel(
    val identity: LayoutIdentity,
    val alignment: ColumnAlignment,
    val isHeader: Boolean,
    val inline: InlineModel
)
