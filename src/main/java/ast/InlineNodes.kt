package ast

// Inline nodes.

/** Plain text. */
class TextRunNode(val text: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Soft or hard line break. */
class LineBreak(val hard: Boolean, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Code span. */
class CodeNode(val code: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/**
 * A span carrying one mark: [kind] is the mark kind (`emphasis`, `strong`, `strikethrough`,
 * `highlight`, `inserted`, `subscript`, `superscript`).
 */
class MarkedSpanNode(val kind: String, override val children: List<Node>) : Container

/** Link or autolink. */
class LinkNode(val href: String, val title: String?, override val children: List<Node>) : Container

/** Image; `width` / `height` attributes size it. */
class ImageNode(
    val url: String,
    val altText: String,
    val title: String?,
    override val attributes: Map<String, String> = emptyMap(),
) : Attributed

/** Footnote reference `[^label]`, numbered by first reference. */
class Footnote(val label: String, val number: Int, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Citation `[@key]`. */
class CitationNode(val key: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Emoji from a `:shortcode:` or an ASCII emoticon. */
class Emoji(val shortcode: String, val glyph: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Occurrence of a defined abbreviation. */
class AbbreviationNode(val text: String, val fullText: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Inline math `$...$`. */
class InlineMath(val latex: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Spoiler `||...||`. */
class Spoiler(override val children: List<Node>) : Container

/** Ruby text `{base|annotation}`. */
class RubyNode(val base: String, val annotation: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Inline directive `:name[label]{key="value"}`. */
class DirectiveNode(val name: String, val label: String, val args: Map<String, String>) : Attributed {
    override val attributes: Map<String, String> get() = args
}

/**
 * One raw inline HTML tag. [tagName] is the lower-case name, prefixed with `/` for a closing tag
 * and `!--` for a comment; [attributes] are the tag's attributes.
 */
class HtmlTagNode(val tagName: String, val html: String, override val attributes: Map<String, String> = emptyMap()) : Attributed
