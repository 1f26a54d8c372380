/*
 * Bundles DocumentNode streaming state with its SourceMap; both defaults start empty.
 */
package markdown.renderer

import ast.DocumentNode
import directive.SourceMap

internal data class StreamingMarkdownState(
    val documentState: StreamingDocumentState<DocumentNode> = StreamingDocumentState(),
    val sourceMap: SourceMap = SourceMap.Empty,
)
