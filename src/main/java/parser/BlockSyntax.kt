package parser

import org.commonmark.node.Block
import org.commonmark.node.CustomBlock
import org.commonmark.parser.SourceLine
import org.commonmark.parser.block.AbstractBlockParser
import org.commonmark.parser.block.AbstractBlockParserFactory
import org.commonmark.parser.block.BlockContinue
import org.commonmark.parser.block.BlockStart
import org.commonmark.parser.block.MatchedBlockParser
import org.commonmark.parser.block.ParserState

// Block syntax beyond CommonMark and its extensions, on commonmark-java's block parser extension
// point. Each construct parses into one of the custom blocks below, which AstConverter maps to ast.

internal class MathBlock : CustomBlock() {
    var latex = ""
}

/** `!!! type "Title"` (plain), `??? type` (folded) or `???+ type` (open); body indented 4 spaces. */
internal class AdmonitionBlock(val type: String, val title: String?, val foldable: Boolean, val expanded: Boolean) : CustomBlock()

/** One `=== "Title"` tab; body indented 4 spaces. */
internal class TabBlock(val title: String) : CustomBlock()

/** `:::info` ... `:::`; [spaced] tells whether the info string was set off from the colons. */
internal class FencedContainerBlock(val info: String, val spaced: Boolean) : CustomBlock()

/** `[TOC key=value ...]`. */
internal class TocBlock(val args: String) : CustomBlock()

/** `[@key]: text`. */
internal class BibliographyEntryBlock(val key: String, val text: String) : CustomBlock()

/** `*[ABBR]: Full text`. */
internal class AbbreviationBlock(val text: String, val description: String) : CustomBlock()

private fun ParserState.rest(): String = line.content.subSequence(nextNonSpaceIndex, line.content.length).toString()

/** `$$` ... `$$` (or `$$latex$$` on one line). */
internal class MathBlockParser : AbstractBlockParser() {
    private val block = MathBlock()
    private val lines = mutableListOf<String>()
    private var first = true
    private var closed = false

    override fun getBlock(): Block = block

    override fun tryContinue(state: ParserState): BlockContinue? = when {
        closed -> BlockContinue.none()
        state.rest().trim() == "$$" -> BlockContinue.finished()
        else -> BlockContinue.atIndex(state.index)
    }

    override fun addLine(line: SourceLine) {
        val text = line.content.toString()
        if (first) {
            // The rest of the opening line, after the `$$`.
            first = false
            val rest = text.trim()
            closed = rest.endsWith("$$")
            rest.removeSuffix("$$").takeIf { it.isNotBlank() }?.let { lines += it }
        } else {
            lines += text
        }
    }

    override fun closeBlock() {
        block.latex = lines.joinToString("\n").trim()
    }

    class Factory : AbstractBlockParserFactory() {
        override fun tryStart(state: ParserState, matchedBlockParser: MatchedBlockParser): BlockStart? {
            if (state.indent >= 4 || !state.rest().startsWith("$$")) return BlockStart.none()
            return BlockStart.of(MathBlockParser()).atIndex(state.nextNonSpaceIndex + 2)
        }
    }
}

/** A container whose body lines are indented four spaces (admonitions, tabs). */
internal class IndentedContainerParser(private val block: CustomBlock) : AbstractBlockParser() {
    override fun getBlock(): Block = block

    override fun isContainer(): Boolean = true

    override fun canContain(childBlock: Block): Boolean = true

    override fun tryContinue(state: ParserState): BlockContinue? = when {
        state.isBlank -> BlockContinue.atIndex(state.nextNonSpaceIndex)
        state.indent >= 4 -> BlockContinue.atColumn(state.column + 4)
        else -> BlockContinue.none()
    }

    class Factory : AbstractBlockParserFactory() {
        private val admonition = Regex("""^(!!!|\?\?\?\+?)\s+([A-Za-z][\w-]*)(?:\s+"([^"]*)")?\s*$""")
        private val tab = Regex("""^===\s+"([^"]*)"\s*$""")

        override fun tryStart(state: ParserState, matchedBlockParser: MatchedBlockParser): BlockStart? {
            if (state.indent >= 4) return BlockStart.none()
            val line = state.rest()
            val block = admonition.matchEntire(line)?.let { match ->
                val (marker, type, title) = match.destructured
                AdmonitionBlock(type.lowercase(), title.takeIf { match.groups[3] != null }, marker != "!!!", marker != "???")
            } ?: tab.matchEntire(line)?.let { TabBlock(it.groupValues[1]) } ?: return BlockStart.none()
            return BlockStart.of(IndentedContainerParser(block)).atIndex(state.line.content.length)
        }
    }
}

/** `:::` fenced containers; a line of exactly as many colons closes one. */
internal class FencedContainerParser(private val colons: Int, private val block: FencedContainerBlock) : AbstractBlockParser() {
    override fun getBlock(): Block = block

    override fun isContainer(): Boolean = true

    override fun canContain(childBlock: Block): Boolean = true

    override fun tryContinue(state: ParserState): BlockContinue? {
        val line = state.rest().trimEnd()
        return if (state.indent < 4 && line.length == colons && line.all { it == ':' }) {
            BlockContinue.finished()
        } else {
            BlockContinue.atIndex(state.index)
        }
    }

    class Factory : AbstractBlockParserFactory() {
        private val opening = Regex("""^(:{3,})(\s*)(\S.*)$""")

        override fun tryStart(state: ParserState, matchedBlockParser: MatchedBlockParser): BlockStart? {
            if (state.indent >= 4) return BlockStart.none()
            val match = opening.matchEntire(state.rest().trimEnd()) ?: return BlockStart.none()
            val (colons, space, info) = match.destructured
            if (info.all { it == ':' }) return BlockStart.none()
            return BlockStart.of(FencedContainerParser(colons.length, FencedContainerBlock(info, space.isNotEmpty())))
                .atIndex(state.line.content.length)
        }
    }
}

/** One-line blocks: `[TOC ...]`, `[@key]: text`, `*[ABBR]: text`. */
internal class LineBlockParser(private val block: CustomBlock) : AbstractBlockParser() {
    override fun getBlock(): Block = block

    override fun tryContinue(state: ParserState): BlockContinue? = BlockContinue.none()

    class Factory : AbstractBlockParserFactory() {
        private val toc = Regex("""^\[TOC(?:\s+([^\]]*))?\]\s*$""")
        private val bibliography = Regex("""^\[@([^\]\s]+)\]:\s*(.*)$""")
        private val abbreviation = Regex("""^\*\[([^\]]+)\]:\s*(.*)$""")

        override fun tryStart(state: ParserState, matchedBlockParser: MatchedBlockParser): BlockStart? {
            if (state.indent >= 4) return BlockStart.none()
            val line = state.rest()
            val block = toc.matchEntire(line)?.let { TocBlock(it.groupValues[1]) }
                ?: bibliography.matchEntire(line)?.let { BibliographyEntryBlock(it.groupValues[1], it.groupValues[2].trim()) }
                ?: abbreviation.matchEntire(line)?.let { AbbreviationBlock(it.groupValues[1].trim(), it.groupValues[2].trim()) }
                ?: return BlockStart.none()
            return BlockStart.of(LineBlockParser(block)).atIndex(state.line.content.length)
        }
    }
}
