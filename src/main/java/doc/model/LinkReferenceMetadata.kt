package doc.model

/**
 * Link-reference metadata kept in renderer-facing document output.
 */
data class LinkReferenceMetadata(
    val label: String,
    val destination: String,
    val title: String?,
)
