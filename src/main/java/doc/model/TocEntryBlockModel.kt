package doc.model

/**
 * Contents entry with text, a nesting level and an id that can be null; unlike the blocks, it has
 * no layout identity.
 */
data class TocEntryBlockModel(
    val text: String,
    val level: Int,
    val id: String?
)
