/*
 * Paragraph block pairing its inline content with a text alignment.
 */
package doc.model

import app.hash.LayoutIdentity

data class HtmlParagraphBlockModel(
    override val identity: LayoutIdentity,
    val inline: InlineModel,
    val textAlignment: TextAlignment,
) : BlockModel
