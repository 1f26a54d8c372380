/*
 * Holds a bibliography entry's text under its key, with no layout identity.
 */
package doc.model

data class BibliographyEntryBlockModel(
    val key: String,
    val content: String,
) {
    companion object {
        const val FLAGS = 0
    }
}
