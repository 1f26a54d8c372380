/*
 * Carries per-document lookup data, a map from footnote definition keys to item indexes, compared
 * and hashed by map contents and empty by default.
 */
package app.layout2

class DocumentMetadata(
    val footnoteDefinitionItemIndexes: Map<String, Int> = emptyMap<String, Int>(),
) {
    override fun hashCode(): Int =
        footnoteDefinitionItemIndexes.hashCode()

    override fun equals(other: Any?): Boolean =
        other is DocumentMetadata &&
            footnoteDefinitionItemIndexes == other.footnoteDefinitionItemIndexes

    override fun toString(): String =
        "InternalLayoutDocumentMetadata(footnoteDefinitionItemIndexes=$footnoteDefinitionItemIndexes)"
}
