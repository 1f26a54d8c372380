package markdown.renderer

import ast.DocumentNode
import parser.SourceMap

/** Parsed document of streamed markdown together with its [SourceMap]. */
data class StreamingMarkdownSnapshot(
    val document: DocumentNode,
    val sourceMap: SourceMap,
)
