/*
 * Carries an image's URL, alt text, optional title and size, and extra attributes.
 */
package markdown.renderer

data class MarkdownImageData(
    val url: String,
    val altText: String,
    val title: String?,
    val width: Int?,
    val height: Int?,
    val attributes: Map<String, String>,
)
