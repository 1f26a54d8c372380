package parser

import ast.SetextHeadingNode
import ast.Container
import ast.DocumentNode
import ast.ImageNode
import ast.Node
import ast.AtxHeadingNode
import db.DefaultFlavour
import db.MarkdownFlavour
import logging.LogRegistry
import org.commonmark.node.Document
import org.commonmark.parser.IncludeSourceSpans
import org.commonmark.parser.Parser

/**
 * Parses Markdown into an [ast.DocumentNode], whole ([parse]) or as a growing stream
 * ([beginStream], [append], [endStream]).
 */
class StreamingParser(
    flavour: MarkdownFlavour = DefaultFlavour,
    customEmojis: Map<String, String> = emptyMap(),
    enableAsciiEmoticons: Boolean = false,
    private val enableLinting: Boolean = false,
    private val appendCoalesceThreshold: Int = 0,
) {
    private val parser: Parser = Parser.builder()
        .extensions(flavour.extensions())
        .includeSourceSpans(IncludeSourceSpans.BLOCKS)
        .customBlockParserFactory(MathBlockParser.Factory())
        .customBlockParserFactory(IndentedContainerParser.Factory())
        .customBlockParserFactory(FencedContainerParser.Factory())
        .customBlockParserFactory(LineBlockParser.Factory())
        .customDelimiterProcessor(MarkDelimiterProcessor('=', 2, "highlight"))
        .customDelimiterProcessor(MarkDelimiterProcessor('~', 1, "subscript"))
        .customDelimiterProcessor(MarkDelimiterProcessor('^', 1, "superscript"))
        .customDelimiterProcessor(MarkDelimiterProcessor('|', 2, "spoiler"))
        .customInlineContentParserFactory(InlineSyntax.math)
        .customInlineContentParserFactory(InlineSyntax.ruby)
        .customInlineContentParserFactory(InlineSyntax.colon(customEmojis, enableAsciiEmoticons))
        .linkProcessor(InlineSyntax.citation)
        .build()

    private val streamed = StringBuilder()
    private var parsedLength = 0
    private var current: DocumentNode? = null

    /** Parses [text] as a whole document. */
    @Synchronized
    fun parse(text: String): DocumentNode {
        val document = AstConverter(text).convert(parser.parse(text) as Document)
        if (enableLinting) lint(document)
        return document
    }

    /** Starts a new stream, dropping any text streamed before. */
    @Synchronized
    fun beginStream() {
        streamed.setLength(0)
        parsedLength = 0
        current = null
    }

    /**
     * Adds [delta] to the stream and returns the document so far. With a positive
     * appendCoalesceThreshold the text is re-parsed only once that many characters are pending.
     */
    @Synchronized
    fun append(delta: String): DocumentNode {
        streamed.append(delta)
        val previous = current
        if (previous != null && appendCoalesceThreshold > 0 && streamed.length - parsedLength < appendCoalesceThreshold) {
            return previous
        }
        return reparse()
    }

    /** Ends the stream with a full parse of everything streamed. */
    @Synchronized
    fun endStream(): DocumentNode = reparse()

    private fun reparse(): DocumentNode {
        val text = streamed.toString()
        parsedLength = text.length
        return parse(text).also { current = it }
    }

    /** Reports heading levels that skip a level and images without alt text. */
    private fun lint(document: DocumentNode) {
        val logger = LogRegistry.current() ?: return
        var lastLevel = 0
        fun visit(node: Node) {
            val level = (node as? AtxHeadingNode)?.level ?: (node as? SetextHeadingNode)?.level
            if (level != null) {
                if (lastLevel != 0 && level > lastLevel + 1) logger.warn(LINT_TAG, "Heading level $level follows level $lastLevel")
                lastLevel = level
            }
            if (node is ImageNode && node.altText.isBlank()) logger.warn(LINT_TAG, "Image ${node.url} has no alt text")
            if (node is Container) node.children.forEach(::visit)
        }
        document.children.forEach(::visit)
    }

    private companion object {
        const val LINT_TAG = "MarkdownLint"
    }
}
