package ast

/**
 * Root of a parsed document, with the definitions collected while parsing: link references and
 * abbreviations by label, footnote definitions by label.
 */
class DocumentNode(
    override val children: List<Node> = emptyList(),
    val linkReferences: Map<String, LinkReferenceNode> = emptyMap(),
    val abbreviations: Map<String, AbbreviationDefinitionNode> = emptyMap(),
    val footnotes: Map<String, FootnoteDefinitionNode> = emptyMap(),
    private val sourceRevision: Long = 0L,
) : Container {
    /** Hash of the source text this document was parsed from; 0 when unknown. */
    fun revision(): Long = sourceRevision
}
