package doc.model

import app.hash.LayoutIdentity

/**
 * Renderer-facing document metadata: footnote references, footnote definitions,
 * front matter, link references and abbreviations.
 */
data class RenderDocumentMetadata(
    val footnotes: Map<String, LayoutIdentity> = emptyMap(),
    val footnoteDefinitions: List<FootnoteDefinitionMetadata> = emptyList(),
    val frontMatter: FrontMatterMetadata? = null,
    val linkReferences: List<LinkReferenceMetadata> = emptyList(),
    val abbreviations: List<AbbreviationMetadata> = emptyList(),
)
