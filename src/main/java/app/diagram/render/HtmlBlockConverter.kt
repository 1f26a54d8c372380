/*
 * Converts the raw text of an HTML block into a structured block model when it is a lone hr or a
 * single recognised element wrapping content. convertHtml checks for hr first, then matches one
 * outer element, parses its attributes and classifies the lower-cased tag into a role and an
 * alignment; unrecognised tags give null. Blockquote and container content go through childOf,
 * which derives an identity from the parent and the content, then tries convertHtml again on the
 * inner text. Text content has its tags stripped, entities decoded and whitespace collapsed.
 */
package app.diagram.render

import app.hash.Fnv1a
import app.hash.LayoutIdentity
import ast.HtmlBlockNode
import doc.model.BlockModel
import doc.model.BlockQuoteBlockModel
import doc.model.CodeBlockModel
import doc.model.HeadingBlockModel
import doc.model.HtmlContainerBlockModel
import doc.model.HtmlParagraphBlockModel
import doc.model.InlineModel
import doc.model.CodeBlockWidgetModel
import doc.model.TextAlignment
import doc.model.TextAtom
import doc.model.ThematicBreakBlockModel

/**
 * Turns an HTML block made of one safe element (`p`, `div`, `h1`-`h6`, `blockquote`, `pre`, `hr`)
 * into the matching block model; anything else gives null and stays an HtmlBlockModel.
 */
internal object HtmlBlockConverter {
    /**
     * Groups are tag name, attribute text and inner content; the backreference requires the same
     * closing name, matched case-sensitively, and the greedy inner group runs to the last such
     * closing tag.
     */
    private val ELEMENT = Regex("""^\s*<([a-zA-Z][a-zA-Z0-9]*)(\s[^>]*)?>(.*)</\1\s*>\s*$""", RegexOption.DOT_MATCHES_ALL)
    /**
     * Matches only a whole string that is one hr, in any case, with or without attributes or a
     * closing slash.
     */
    private val BREAK = Regex("""^\s*<hr(\s[^>]*)?/?>\s*$""", RegexOption.IGNORE_CASE)
    /**
     * A value may be double-quoted, single-quoted or bare; each form fills its own group.
     */
    private val ATTRIBUTE = Regex("""([a-zA-Z-]+)\s*=\s*("([^"]*)"|'([^']*)'|([^\s>]+))""")
    private val TAG = Regex("""<[^>]*>""")

    fun convert(node: HtmlBlockNode, identity: LayoutIdentity): BlockModel? = convertHtml(node.text, identity)

    private fun convertHtml(html: String, identity: LayoutIdentity): BlockModel? {
        // Checked first because ELEMENT needs a closing tag, which hr lacks.
        if (BREAK.matches(html)) return ThematicBreakBlockModel(identity)
        val match = ELEMENT.matchEntire(html) ?: return null
        val (tag, attributeText, inner) = match.destructured
        val action = classify(tag.lowercase(), attributesOf(attributeText)) ?: return null
        return when (action.role) {
            BlockRole.PARAGRAPH -> HtmlParagraphBlockModel(identity, inlineOf(inner, identity), action.alignment)
            // A heading with no level falls back to 1 and gets no numbering.
            BlockRole.HEADING -> HeadingBlockModel(identity, action.headingLevel ?: 1, null, inlineOf(inner, identity))
            BlockRole.BLOCK_QUOTE -> BlockQuoteBlockModel(identity, listOf(childOf(inner, identity, action.alignment)))
            BlockRole.CONTAINER -> HtmlContainerBlockModel(identity, listOf(childOf(inner, identity, action.alignment)))
            BlockRole.CODE_BLOCK -> {
                // Tags are stripped before decoding, so "&lt;b&gt;" survives as a literal "<b>";
                // only edge newlines are trimmed, so "\n  x &amp; y\n" becomes "  x & y".
                val code = decode(TAG.replace(inner, "")).trim('\n')
                CodeBlockModel(identity, "", null, code, false, 1, emptySet(), CodeBlockWidgetModel(identity, code, "", null))
            }
            BlockRole.THEMATIC_BREAK -> ThematicBreakBlockModel(identity)
        }
    }

    /**
     * The heading level is the tag's second character, so "h3" gives 3; center always yields
     * CENTER whatever its attributes say.
     */
    private fun classify(tag: String, attributes: Map<String, String>): SafeBlockHtmlAction? {
        val alignment = alignmentOf(attributes)
        return when (tag) {
            "p" -> SafeBlockHtmlAction(BlockRole.PARAGRAPH, alignment)
            "div", "section", "article" -> SafeBlockHtmlAction(BlockRole.CONTAINER, alignment)
            "center" -> SafeBlockHtmlAction(BlockRole.CONTAINER, TextAlignment.CENTER)
            "h1", "h2", "h3", "h4", "h5", "h6" -> SafeBlockHtmlAction(BlockRole.HEADING, alignment, tag[1].digitToInt())
            "blockquote" -> SafeBlockHtmlAction(BlockRole.BLOCK_QUOTE, alignment)
            "pre" -> SafeBlockHtmlAction(BlockRole.CODE_BLOCK, alignment)
            else -> null
        }
    }

    private fun alignmentOf(attributes: Map<String, String>): TextAlignment {
        // align wins over style; style="color:red; text-align:Right" yields "Right", since each
        // declaration must split into exactly two parts around ':'.
        val value = attributes["align"]
            ?: attributes["style"]?.split(';')?.map { it.split(':') }
                ?.firstOrNull { it.size == 2 && it[0].trim() == "text-align" }?.get(1)?.trim()
        return when (value?.lowercase()) {
            "left" -> TextAlignment.LEFT
            "center" -> TextAlignment.CENTER
            "right" -> TextAlignment.RIGHT
            "start" -> TextAlignment.START
            "end" -> TextAlignment.END
            else -> TextAlignment.INHERIT
        }
    }

    // Nested content converts as a block of its own, else as a paragraph of its text.
    private fun childOf(inner: String, parent: LayoutIdentity, alignment: TextAlignment): BlockModel {
        val identity = childIdentity(parent, inner)
        return convertHtml(inner, identity) ?: HtmlParagraphBlockModel(identity, inlineOf(inner, identity), alignment)
    }

    private fun childIdentity(parent: LayoutIdentity, content: String): LayoutIdentity {
        // The id depends only on the parent's stableId and the constant 1, and the revision also
        // hashes the content.
        val id = Fnv1a.hashAll(parent.stableId, 1L)
        val revision = Fnv1a.hashString(content, id)
        return LayoutIdentity(id, revision, revision, 0)
    }

    private fun inlineOf(inner: String, identity: LayoutIdentity): InlineModel {
        // For "<b>a</b>\n  &amp; b" the text becomes "a & b"; empty text gives an inline with no
        // atoms.
        val text = decode(TAG.replace(inner, "")).trim().replace(Regex("\\s+"), " ")
        return InlineModel(identity, if (text.isEmpty()) emptyList() else listOf(TextAtom(identity, text)))
    }

    private fun attributesOf(text: String): Map<String, String> =
        ATTRIBUTE.findAll(text).associate { match ->
            val (name, _, double, single, bare) = match.destructured
            // Takes the first non-empty of the three value groups; names are lower-cased, and a
            // repeated name keeps its last value.
            name.lowercase() to double.ifEmpty { single.ifEmpty { bare } }
        }

    /**
     * &amp; is replaced last, so "&amp;lt;" decodes to "&lt;" and not "<".
     */
    private fun decode(text: String): String = text
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&")
}
