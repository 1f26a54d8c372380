package app.tormerio

import androidx.compose.ui.text.AnnotatedString
import markdown.inline.PlaceholderId

/**
 * Element types that can appear in a paragraph.
 */
sealed interface ParagraphElement {
    /** Text content that can be styled. */
    data class TextRun(
        val annotated: AnnotatedString,
        val sourceStart: Int?,
        val sourceEndExclusive: Int?,
    ) : ParagraphElement

    /** Inline rich content rendered as a placeholder (non-text). */
    data class InlineRun(
        val id: PlaceholderId,
        val placeholder: InlinePlaceholderLayoutSpec,
        val sourceStart: Int?,
        val sourceEndExclusive: Int?,
    ) : ParagraphElement

    /** Forced line break. */
    data object Newline : ParagraphElement
}
