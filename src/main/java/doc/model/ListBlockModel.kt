/*
 * List block holding an ordered flag, start number, bullet and delimiter characters, a tightness
 * flag and its items in order.
 */
package doc.model

import app.hash.LayoutIdentity

data class ListBlockModel(
    override val identity: LayoutIdentity,
    val ordered: Boolean,
    val startNumber: Int,
    val bulletChar: Char,
    val delimiter: Char,
    val tight: Boolean,
    val items: List<ListItemBlockModel>,
) : BlockModel {
    companion object {
        const val FLAGS = 0
    }
}
