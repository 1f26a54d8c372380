/*
 * Heading block pairing a level and optional numbering text with its inline content.
 */
package doc.model

import app.hash.LayoutIdentity

data class HeadingBlockModel(
    override val identity: LayoutIdentity,
    val level: Int,
    val numbering: String?,
    val inline: InlineModel,
) : BlockModel
