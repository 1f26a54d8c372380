/*
 * Block that holds table-of-contents entries in list order.
 */
package doc.model

import app.hash.LayoutIdentity

data class TocBlockModel(
    override val identity: LayoutIdentity,
    val entries: List<TocEntryBlockModel>
) : BlockModel
