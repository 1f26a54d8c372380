/*
 * Splits inline text and placeholder payloads into an ordered list of paragraph elements, each
 * with a range of source offsets. Text breaks at every LF into text runs separated by Newline
 * elements, and a new run may be glued onto the one before it. Each payload becomes one inline
 * run. Callers must append in document order, because merging reads the list's last element.
 */
package markdown.inline

import androidx.compose.ui.text.AnnotatedString
import app.tormerio.InlinePlaceholderLayoutSpec
import app.tormerio.ParagraphElement

/** 將內聯文字與佔位符轉為段落 flow segment。 */
internal object FlowSegmenter {

    fun appendText(segments: MutableList<ParagraphElement>, text: AnnotatedString, sourceStart: Int) {
        appendTextNewlineSegments(segments, text, sourceStart)
    }

    fun appendPayload(
        segments: MutableList<ParagraphElement>,
        atomId: Long,
        placeholder: InlinePlaceholderLayoutSpec,
        sourceStart: Int,
    ) {
        appendPayloadSegment(segments, atomId, placeholder, sourceStart)
    }

    /**
     * 將連續字串以 LF 為邊界再切段，每段攜帶來源區間。
     */
    private fun appendTextNewlineSegments(
        segments: MutableList<ParagraphElement>,
        text: AnnotatedString,
        sourceStart: Int,
    ) {
        // Empty text adds nothing, not even an empty run.
        if (text.length == 0) return
        val source = text.text
        var segmentStart = 0
        // For "ab\ncd" at sourceStart 10, this yields a run over 10 to 12, then a Newline, then a
        // run over 13 to 15; the LF itself belongs to no run.
        source.forEachIndexed { index, char ->
            if (char == '\n') {
                flushTextSubSegment(segments, text, sourceStart, segmentStart, index)
                segments += ParagraphElement.Newline
                segmentStart = index + 1
            }
        }
        // Flushes the tail after the last LF; for text ending in LF this range is empty and is
        // dropped.
        flushTextSubSegment(segments, text, sourceStart, segmentStart, source.length)
    }

    private fun flushTextSubSegment(
        segments: MutableList<ParagraphElement>,
        text: AnnotatedString,
        sourceStart: Int,
        start: Int,
        endExclusive: Int,
    ) {
        // Empty ranges, such as the one between two adjacent LFs, add nothing, so runs built here
        // are never empty.
        if (endExclusive <= start) return
        // Text that continues a word of the previous run joins that run, so the word wraps whole.
        val previous = segments.lastOrNull() as? ParagraphElement.TextRun
        if (previous != null && !previous.annotated.text.last().isWhitespace() && !text[start].isWhitespace()) {
            // The merged run keeps the previous run's sourceStart and only moves its end; a
            // Newline or inline run at the end of the list prevents merging.
            segments[segments.lastIndex] = previous.copy(
                annotated = previous.annotated + text.subSequence(start, endExclusive),
                sourceEndExclusive = sourceStart + endExclusive,
            )
            return
        }
        segments +=
            ParagraphElement.TextRun(
                annotated = text.subSequence(start, endExclusive),
                sourceStart = sourceStart + start,
                sourceEndExclusive = sourceStart + endExclusive,
            )
    }

    private fun appendPayloadSegment(
        segments: MutableList<ParagraphElement>,
        atomId: Long,
        placeholder: InlinePlaceholderLayoutSpec,
        sourceStart: Int,
    ) {
        segments +=
            ParagraphElement.InlineRun(
                id = PlaceholderId(atomId),
                placeholder = placeholder,
                sourceStart = sourceStart,
                sourceEndExclusive = sourceStart + placeholder.alternateText.length,
            )
    }
}
