/*
 * One tab with a title and child blocks; it does not implement BlockModel itself.
 */
package doc.model

import app.hash.LayoutIdentity

data class TabItemBlockModel(
    val identity: LayoutIdentity,
    val title: String,
    val children: List<BlockModel>
)
