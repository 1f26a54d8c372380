/*
 * Block that nests further blocks; data-class equality compares children in list order.
 */
package doc.model

import app.hash.LayoutIdentity

data class HtmlContainerBlockModel(
    override val identity: LayoutIdentity,
    val children: List<BlockModel>,
) : BlockModel
