package doc.model

import app.hash.LayoutIdentity

/**
 * Typed inline image payload with its identity and metadata.
 */
data class ImageWidgetModel(
    override val identity: LayoutIdentity,
    val url: String,
    val altText: String,
    val title: String?,
    val width: Int?,
    val height: Int?,
    val attributes: Map<String, String>,
) : InlineWidget
