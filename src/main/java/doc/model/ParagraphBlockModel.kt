/*
 * Block that wraps exactly one inline model, linking block content to inline content.
 */
package doc.model

import app.hash.LayoutIdentity

data class ParagraphBlockModel(
    override val identity: LayoutIdentity,
    val inline: InlineModel
) : BlockModel
