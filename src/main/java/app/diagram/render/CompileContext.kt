/*
 * Holds the node identities, heading numbers and TOC entries that DocumentCompiler.compile builds
 * once and passes to convertAll.
 */
package app.diagram.render

import ast.Node
import doc.model.TocEntryBlockModel

/**
 * The headingNumbers map is empty when heading numbering is disabled in the config.
 */
internal data class CompileContext(
    val identities: NodeIdentityAssigner,
    val headingNumbers: Map<Node, String>,
    val tocEntries: List<TocEntryBlockModel>
)
