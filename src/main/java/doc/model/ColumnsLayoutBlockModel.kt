/*
 * Block that places a list of columns side by side, each column carrying its own child blocks.
 */
package doc.model

import app.hash.LayoutIdentity

data class ColumnsLayoutBlockModel(
    override val identity: LayoutIdentity,
    val columns: List<ColumnBlockModel>,
) : BlockModel {
    companion object {
        const val FLAGS = 0
    }
}
