/*
 * Adds inline syntax to the commonmark-java parser in three ways: paired delimiters whose enclosed
 * nodes get wrapped in a MarkSpan, single-character triggers that match a regex against the rest
 * of the current line, and a link processor that turns a bare bracketed @key into a citation.
 * TriggeredInlineFactory adapts a function of (previous code point, rest of line) into an
 * InlineContentParser. That function returns the new node and how many characters it matched, and
 * the factory then advances the scanner by exactly that count. Emoji shortcodes are looked up
 * first in the caller's map and then in EmojiTable.
 */
package parser

import org.commonmark.node.CustomNode
import org.commonmark.node.Node
import org.commonmark.node.Nodes
import org.commonmark.node.SourceSpans
import org.commonmark.node.Text
import org.commonmark.parser.InlineParserContext
import org.commonmark.parser.beta.InlineContentParser
import org.commonmark.parser.beta.InlineContentParserFactory
import org.commonmark.parser.beta.InlineParserState
import org.commonmark.parser.beta.LinkInfo
import org.commonmark.parser.beta.LinkProcessor
import org.commonmark.parser.beta.LinkResult
import org.commonmark.parser.beta.ParsedInline
import org.commonmark.parser.beta.Scanner
import org.commonmark.parser.delimiter.DelimiterProcessor
import org.commonmark.parser.delimiter.DelimiterRun

// Inline syntax beyond CommonMark and its extensions, on commonmark-java's delimiter, inline
// content and link processor extension points.

/** A span with one mark kind (`highlight`, `subscript`, `superscript`) or a spoiler (`spoiler`). */
internal class MarkSpan(val kind: String) : CustomNode()

internal class InlineMathSpan(val latex: String) : CustomNode()

internal class RubySpan(val base: String, val annotation: String) : CustomNode()

internal class DirectiveSpan(val name: String, val label: String, val args: Map<String, String>) : CustomNode()

internal class EmojiSpan(val shortcode: String, val glyph: String) : CustomNode()

internal class CitationSpan(val key: String) : CustomNode()

/** `==highlight==`, `~sub~`, `^sup^`, `||spoiler||`: [length] delimiters on each side. */
internal class MarkDelimiterProcessor(private val char: Char, private val length: Int, private val kind: String) : DelimiterProcessor {
    override fun getOpeningCharacter(): Char = char

    override fun getClosingCharacter(): Char = char

    override fun getMinLength(): Int = length

    override fun process(openingRun: DelimiterRun, closingRun: DelimiterRun): Int {
        // Returning 0 tells the library these runs do not pair here, so the delimiters stay as
        // literal text.
        if (openingRun.length() < length || closingRun.length() < length) return 0
        val opener = openingRun.opener
        val span = MarkSpan(kind)
        val spans = SourceSpans()
        // Spans are collected in source order (opening delimiters, then each wrapped node, then
        // closing delimiters), so the span covers the whole construct.
        spans.addAllFrom(openingRun.getOpeners(length))
        // Each node strictly between the two delimiter runs is moved under the new span.
        for (node in Nodes.between(opener, closingRun.closer)) {
            span.appendChild(node)
            spans.addAll(node.sourceSpans)
        }
        spans.addAllFrom(closingRun.getClosers(length))
        span.sourceSpans = spans.sourceSpans
        // Inserting after the opener puts the span where the wrapped text used to be.
        opener.insertAfter(span)
        // Exactly length characters are consumed from each run; any extra delimiter characters are
        // left for the library to handle.
        return length
    }
}

/** Reads the rest of the scanner's current line without moving it. */
private fun Scanner.restOfLine(): String {
    // The start position is saved and restored, so a failed match leaves the scanner untouched and
    // only skip moves it.
    val start = position()
    val text = buildString {
        // Stopping at a newline means no pattern can match across a line break.
        while (hasNext() && peek() != '\n') {
            append(peek())
            next()
        }
    }
    setPosition(start)
    return text
}

private fun Scanner.skip(count: Int) = repeat(count) { next() }

/**
 * Example: size=3 title="a b" x='c' gives {size=3, title=a b, x=c}; when a name repeats, the last
 * value wins.
 */
internal fun parseArgs(text: String): Map<String, String> =
    Regex("""([\w-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|(\S+))""").findAll(text).associate { match ->
        val (name, double, single, bare) = match.destructured
        // Only one of the three value groups matches, and each unmatched group is empty, so the
        // ifEmpty chain picks the one that matched.
        name to double.ifEmpty { single.ifEmpty { bare } }
    }

/** Inline syntax triggered by one character; [parse] returns the node and how many characters it used. */
internal class TriggeredInlineFactory(
    private val triggers: Set<Char>,
    private val parse: (previous: Int, rest: String) -> Pair<Node, Int>?,
) : InlineContentParserFactory {
    override fun getTriggerCharacters(): Set<Char> = triggers

    override fun create(): InlineContentParser = InlineContentParser { state: InlineParserState ->
        val scanner = state.scanner()
        // The colon parser treats a previous code point of 0 as the start of the inline content.
        val previous = scanner.peekPreviousCodePoint()
        val parsed = parse(previous, scanner.restOfLine())
        if (parsed == null) {
            ParsedInline.none()
        } else {
            // After skipping, position() is the end of the consumed text, and that is what
            // ParsedInline records.
            scanner.skip(parsed.second)
            ParsedInline.of(parsed.first, scanner.position())
        }
    }
}

internal object InlineSyntax {
    /**
     * Content must start and end with a non-space, and the closing $ must not be followed by a
     * digit. So in "$5 and $6" the inner text "5 and " ends in a space and does not match.
     */
    private val MATH = Regex("""^\$([^\s$](?:[^$]*[^\s$])?)\$(?!\d)""")
    /**
     * Matches {base|note}; neither part may contain braces or a bar.
     */
    private val RUBY = Regex("""^\{([^{}|]+)\|([^{}|]+)\}""")
    /**
     * The {args} part is optional; when it is absent, group 3 is empty and parseArgs returns an
     * empty map.
     */
    private val DIRECTIVE = Regex("""^:([A-Za-z][\w-]*)\[([^\]]*)\](?:\{([^}]*)\})?""")
    private val SHORTCODE = Regex("""^:([\w+-]+):""")
    /**
     * The lookahead keeps text such as :Dog from being read as :D.
     */
    private val EMOTICON = Regex("""^(:-?\)|:-?\(|:-?D|;-?\)|:-?P|:-?[oO]|:'\(|:\|)(?![\w])""")

    val math = TriggeredInlineFactory(setOf('$')) { _, rest ->
        MATH.find(rest)?.let { InlineMathSpan(it.groupValues[1]) to it.value.length }
    }

    val ruby = TriggeredInlineFactory(setOf('{')) { _, rest ->
        RUBY.find(rest)?.let { RubySpan(it.groupValues[1].trim(), it.groupValues[2].trim()) to it.value.length }
    }

    /** Directives and `:shortcode:` emoji after a non-word character; emoticons after a space or at the start. */
    fun colon(emojis: Map<String, String>, emoticons: Boolean) = TriggeredInlineFactory(setOf(':', ';')) { previous, rest ->
        val afterWord = previous != 0 && Character.isLetterOrDigit(previous)
        val emoticon = if (emoticons && (previous == 0 || Character.isWhitespace(previous))) EMOTICON.find(rest) else null
        when {
            // Removing "-" maps :-) to the :) key, and every alternative in EMOTICON has an entry
            // in the table.
            emoticon != null -> EmojiSpan(emoticon.value, EmojiTable.EMOTICONS.getValue(emoticon.value.replace("-", ""))) to emoticon.value.length
            // Text right after a letter or digit, as in 12:30, is left alone, and a ';' can only
            // start an emoticon. Otherwise directives are tried before shortcodes.
            afterWord || rest.startsWith(";") -> null
            else -> DIRECTIVE.find(rest)?.let { DirectiveSpan(it.groupValues[1], it.groupValues[2], parseArgs(it.groupValues[3])) to it.value.length }
                ?: SHORTCODE.find(rest)?.let { match ->
                    val name = match.groupValues[1]
                    (emojis[name] ?: EmojiTable.SHORTCODES[name])?.let { EmojiSpan(name, it) to match.value.length }
                }
        }
    }

    /** `[@key]` citations. */
    val citation = LinkProcessor { info: LinkInfo, scanner: Scanner, _: InlineParserContext ->
        val text = info.text(scanner)
        // Only a bare [@key] with no destination and no marker qualifies, so [@key](url) stays an
        // ordinary link.
        if (info.destination() == null && info.marker() == null && text.matches(Regex("""@[\w:.-]+"""))) {
            LinkResult.replaceWith(CitationSpan(text.drop(1)), info.afterTextBracket())
        } else {
            LinkResult.none()
        }
    }
}

/** Built-in emoji shortcodes and ASCII emoticons. */
internal object EmojiTable {
    /**
     * Keys such as +1 and -1 are reachable because SHORTCODE allows + and - in names.
     */
    val SHORTCODES = mapOf(
        "smile" to "😄", "smiley" to "😃", "grin" to "😁", "laughing" to "😆", "joy" to "😂", "wink" to "😉",
        "blush" to "😊", "heart_eyes" to "😍", "sunglasses" to "😎", "thinking" to "🤔", "cry" to "😢",
        "sob" to "😭", "heart" to "❤️", "thumbsup" to "👍", "+1" to "👍", "thumbsdown" to "👎", "-1" to "👎",
        "clap" to "👏", "wave" to "👋", "pray" to "🙏", "ok_hand" to "👌", "eyes" to "👀", "tada" to "🎉",
        "rocket" to "🚀", "fire" to "🔥", "star" to "⭐", "sparkles" to "✨", "100" to "💯", "warning" to "⚠️",
        "white_check_mark" to "✅", "x" to "❌", "bulb" to "💡", "memo" to "📝", "bug" to "🐛",
    )

    /** Keyed without the optional `-` nose. */
    val EMOTICONS = mapOf(
        ":)" to "🙂", ":(" to "🙁", ":D" to "😃", ";)" to "😉", ":P" to "😛", ":o" to "😮", ":O" to "😮",
        ":'(" to "😢", ":|" to "😐",
    )
}
