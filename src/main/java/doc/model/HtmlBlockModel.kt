package doc.model

import app.hash.LayoutIdentity

/**
 * Typed atomic HTML block payload.
 */
data class HtmlBlockModel(
    override val identity: LayoutIdentity,
    val html: String,
) : BlockModel
