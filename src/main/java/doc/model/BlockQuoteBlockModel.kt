/*
 * Block quote node whose nested blocks are kept in order as children.
 */
package doc.model

import app.hash.LayoutIdentity

data class BlockQuoteBlockModel(
    override val identity: LayoutIdentity,
    val children: List<BlockModel>,
) : BlockModel
