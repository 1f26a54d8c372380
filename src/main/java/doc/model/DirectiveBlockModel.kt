/*
 * Block for a named directive with nested child blocks; its args map keeps one value per argument
 * name.
 */
package doc.model

import app.hash.LayoutIdentity

data class DirectiveBlockModel(
    override val identity: LayoutIdentity,
    val tagName: String,
    val args: Map<String, String>,
    val children: List<BlockModel>,
) : BlockModel
