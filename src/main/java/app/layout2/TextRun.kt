/*
 * Represents a laid-out run of styled text, an AnnotatedString placed in a frame, as one kind of
 * LayoutInlineRun.
 */
package app.layout2

import app.hash.LayoutIdentity
import androidx.compose.ui.text.AnnotatedString

/**
 * The source offsets are nullable, so a run may carry no source range; null offsets hash as 0.
 * Text equality uses AnnotatedString's equals, which also compares its styles.
 */
class TextRun(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    val text: AnnotatedString,
    val sourceStart: Int?,
    val sourceEnd: Int?,
) : LayoutInlineRun {
    override fun hashCode(): Int =
        (((identity.hashCode() * 31 + frame.hashCode()) * 31 + text.hashCode()) * 31 + sourceStart.hashCode()) * 31 +
            sourceEnd.hashCode()

    override fun equals(other: Any?): Boolean =
        other is TextRun &&
            identity == other.identity &&
            frame == other.frame &&
            text == other.text &&
            sourceStart == other.sourceStart &&
            sourceEnd == other.sourceEnd

    override fun toString(): String =
        "LayoutTextRun(identity=$identity, frame=$frame, text=$text, sourceStart=$sourceStart, sourceEnd=$sourceEnd)"
}
