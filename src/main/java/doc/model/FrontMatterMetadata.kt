/*
 * Keeps front matter as a format name and its literal text.
 */
package doc.model

data class FrontMatterMetadata(
    val format: String,
    val literal: String,
)
