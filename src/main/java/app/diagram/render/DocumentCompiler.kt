package app.diagram.render

import ast.FrontMatterNode
import ast.DocumentNode
import ast.HiddenNode
import doc.model.AbbreviationMetadata
import doc.model.FootnoteDefinitionBlockModel
import doc.model.FootnoteDefinitionMetadata
import doc.model.FrontMatterMetadata
import doc.model.LinkReferenceMetadata
import doc.model.RenderDocumentMetadata
import doc.model.RenderDocumentModel

object DocumentCompiler {
    fun compile(document: DocumentNode, environment: RenderCompileEnvironment): RenderDocumentModel {
        // Hidden nodes are dropped before numbering and conversion, so they get no heading number
        // and no block.
        val children = document.children.filterNot { it is HiddenNode }
        val context = CompileContext(
            identities = NodeIdentityAssigner(document),
            headingNumbers = if (environment.config.enableHeadingNumbering) {
                // Numbering sees only the visible top-level children.
                numberOutline(children)
            } else {
                emptyMap()
            },
            tocEntries = collectTargets(document)
        )
        val blocks = convertAll(children, context)
        val documentIdentity = context.identities.identityOf(document)
        // A repeated footnote label keeps the last block's identity in the map, while the ordered
        // list keeps every definition, blank labels included. Front matter comes from the first
        // FrontMatterNode among all children, including hidden ones.
        val metadata = RenderDocumentMetadata(
            // Footnotes with a blank label cannot be referenced and are left out of the lookup map.
            footnotes = blocks.filterIsInstance<FootnoteDefinitionBlockModel>()
                .mapNotNull { block ->
                    block.label.takeIf { it.isNotBlank() }?.let { it to block.identity }
                }
                .toMap(),
            footnoteDefinitions = blocks.filterIsInstance<FootnoteDefinitionBlockModel>()
                .map { FootnoteDefinitionMetadata(it.label, it.index, it.identity) },
            frontMatter = document.children
                .filterIsInstance<FrontMatterNode>()
                .firstOrNull()
                ?.let { FrontMatterMetadata(it.format, it.content) },
            linkReferences = document.linkReferences.values.map { reference ->
                LinkReferenceMetadata(reference.label, reference.destination, reference.title)
            },
            abbreviations = document.abbreviations.values.map { abbreviation ->
                AbbreviationMetadata(abbreviation.text, abbreviation.description)
            }
        )
        return RenderDocumentModel(documentIdentity, blocks, metadata)
    }
}
