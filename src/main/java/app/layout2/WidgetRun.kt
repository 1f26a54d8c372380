/*
 * Represents an inline widget placed in a line of text: its placeholder id, the widget, alternate
 * text and an optional source range. Under LayoutInlineRun it sits beside TextRun.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.InlineWidget
import markdown.inline.PlaceholderId

/**
 * Equality covers all seven fields, so two runs with the same placeholder id still differ if their
 * alternate text or source range differ.
 */
class WidgetRun(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    val id: PlaceholderId,
    private val widget: InlineWidget,
    val alternateText: String,
    val sourceStart: Int?,
    val sourceEnd: Int?,
) : LayoutInlineRun {
    /**
     * Null source offsets hash as 0.
     */
    override fun hashCode(): Int =
        (((((identity.hashCode() * 31 + frame.hashCode()) * 31 + id.hashCode()) * 31 + widget.hashCode()) * 31 +
            alternateText.hashCode()) * 31 + sourceStart.hashCode()) * 31 + sourceEnd.hashCode()

    override fun equals(other: Any?): Boolean =
        other is WidgetRun &&
            identity == other.identity &&
            frame == other.frame &&
            id == other.id &&
            widget == other.widget &&
            alternateText == other.alternateText &&
            sourceStart == other.sourceStart &&
            sourceEnd == other.sourceEnd

    override fun toString(): String =
        "LayoutWidgetRun(identity=$identity, frame=$frame, id=$id, widget=$widget, alternateText=$alternateText, sourceStart=$sourceStart, sourceEnd=$sourceEnd)"
}
