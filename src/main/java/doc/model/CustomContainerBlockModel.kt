/*
 * Generic named container block carrying a type, a title, CSS classes, an optional CSS id and
 * ordered nested child blocks.
 */
package doc.model

import app.hash.LayoutIdentity

data class CustomContainerBlockModel(
    override val identity: LayoutIdentity,
    val type: String,
    val title: String,
    val cssClasses: List<String>,
    val cssId: String?,
    val children: List<BlockModel>,
) : BlockModel
