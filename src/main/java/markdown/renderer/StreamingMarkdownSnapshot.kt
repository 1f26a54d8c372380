package markdown.renderer

import ast.DocumentNode
import directive.SourceMap

/** Parsed document of streamed markdown together with its [SourceMap]. */
data class StreamingMarkdownSnapshot(
    val document: DocumentNode,
    val sourceMap: SourceMap,
)
