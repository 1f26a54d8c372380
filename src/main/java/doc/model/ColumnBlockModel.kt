/*
 * One column of a columns layout; it does not implement BlockModel, so it cannot stand as a block
 * by itself and lives inside ColumnsLayoutBlockModel.
 */
package doc.model

import app.hash.LayoutIdentity

data class ColumnBlockModel(
    val identity: LayoutIdentity,
    val width: String,
    val children: List<BlockModel>,
)
