/*
 * Generic container block with only an identity and its ordered child blocks.
 */
package doc.model

import app.hash.LayoutIdentity

data class FallbackContainerBlockModel(
    override val identity: LayoutIdentity,
    val children: List<BlockModel>,
) : BlockModel
