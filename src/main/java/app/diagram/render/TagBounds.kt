package app.diagram.render

import doc.model.SpanMark
import tags.TagInfo
import tags.TagKind

/** What a classified inline HTML tag turns into. */
internal sealed class Bounds {
    /** Opens a frame whose content gets [marks] until the matching closing tag. */
    data class Open(val marks: List<SpanMark>) : Bounds()

    /** Stands alone as a line break. */
    object Marker : Bounds()

    /** Stands alone as styled text [base]. */
    data class Styled(
        val kind: String,
        val base: String,
        val bold: Boolean,
        val italic: Boolean,
        val underline: Boolean,
        val strike: Boolean,
    ) : Bounds()

    /** Renders nothing. */
    object Hidden : Bounds()
}

/** Maps tag kinds to [Bounds] for [InlineNormalizer]. */
internal object TagBounds {
    private val MARKS = mapOf(
        "b" to "strong", "strong" to "strong", "i" to "emphasis", "em" to "emphasis",
        "u" to "underline", "ins" to "inserted", "s" to "strikethrough", "del" to "strikethrough",
        "strike" to "strikethrough", "mark" to "highlight", "sub" to "subscript", "sup" to "superscript",
        "kbd" to "kbd", "code" to "html_code", "span" to "styled",
    )

    fun boundsOf(info: TagInfo): Bounds? {
        val name = info.name ?: return null
        return when {
            info.kind == TagKind.OPENING && name in MARKS -> Bounds.Open(listOf(SpanMark(MARKS.getValue(name))))
            info.kind == TagKind.LEAF && name == "br" -> Bounds.Marker
            info.kind == TagKind.LEAF && name == "wbr" -> Bounds.Hidden
            else -> null
        }
    }

    /** An unmatched closing formatting tag means the nesting is broken. */
    fun isInvalidating(name: String?): Boolean = name in MARKS

    fun isLineBreak(name: String?): Boolean = name == "br"
}
