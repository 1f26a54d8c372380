/*
 * Collects the output of building one inline paragraph. Styled text goes into the caller's
 * AnnotatedString.Builder, and each widget becomes a U+FFFC mark whose payload is stored by id.
 * When a segment list is given, matching flow segments are added through FlowSegmenter. A running
 * source length ties these together: every text append or payload advances it and segments take
 * their offsets from it, so calls must follow document order.
 */
package markdown.inline

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.Density
import app.tormerio.ParagraphElement
import math.MathResult
import doc.model.DirectiveInlineWidgetModel
import doc.model.ImageWidgetModel
import doc.model.InlineCodeWidgetModel
import doc.model.InlineMathWidgetModel
import doc.model.InlineWidget
import doc.model.RubyTextWidgetModel
import doc.model.SpoilerWidgetModel

/**
 * Mutable build-time context for one inline paragraph.
 *
 * 統一管理：
 * - 內聯公式渲染請求計數
 * - AnnotatedString.Builder 文字追加
 * - paint payload registry（功能型佔位符使用 U+FFFC）
 * - inline flow segment 列表
 *
 * 職責為單一段落內聯渲染的可變構建狀態。
 */
internal class InlineRenderBuildContext(
    val paintPayloads: MutableMap<PlaceholderId, InlineLayout> = linkedMapOf(),
    private val flowSegments: MutableList<ParagraphElement>? = null,
) {
    private var inlineMathBuildRequests = 0
    /**
     * Source offset of the next append. It advances by layoutLength for text and by the payload's
     * text length for payloads, not by the characters written to the builder. For example, "ab"
     * followed by an image with alt "cat" puts three characters in the builder but moves this to
     * 5.
     */
    private var inlineLength = 0

    val requestCount: Int
        get() = inlineMathBuildRequests

    fun incrementRequestCount() {
        inlineMathBuildRequests++
    }

    fun appendSegment(
        builder: AnnotatedString.Builder,
        text: AnnotatedString,
        sourceStart: Int = 0,
        layoutLength: Int = text.length,
    ) {
        // Empty text writes nothing and adds no segment, but layoutLength still advances the
        // offset, so a caller can reserve source length without producing output.
        if (text.length > 0) {
            builder.append(text)
            flowSegments?.let { FlowSegmenter.appendText(it, text, inlineLength + sourceStart) }
        }
        inlineLength += layoutLength
    }

    fun appendInlineText(
        builder: AnnotatedString.Builder,
        text: String,
        style: SpanStyle,
    ) {
        val segmentBuilder = AnnotatedString.Builder()
        val token = segmentBuilder.pushStyle(style)
        // Popping in finally closes the style scope even when append throws.
        try {
            segmentBuilder.append(text)
        } finally {
            segmentBuilder.pop(token)
        }
        appendSegment(builder, segmentBuilder.toAnnotatedString())
    }

    /**
     * Writes only the mark: no payload is stored, no segment is added and the offset does not
     * move.
     */
    fun appendPlaceholder(
        builder: AnnotatedString.Builder,
        placeholderId: Long,
    ) = InlinePlaceholders.appendPlaceholder(builder, placeholderId)

    fun appendPaintPayload(
        builder: AnnotatedString.Builder,
        placeholderId: Long,
        payload: InlineLayout,
    ) {
        // The mark is written before the payload is registered, and both use the same id.
        appendPlaceholder(builder, placeholderId)
        putPaintPayload(placeholderId, payload)
    }

    fun appendInlineElement(
        builder: AnnotatedString.Builder,
        model: InlineCodeWidgetModel,
        widthPx: Float,
        heightPx: Float,
        content: @Composable () -> Unit,
    ) = appendTextElement(builder, model, model.code, widthPx, heightPx, content)

    fun appendInlineElement(
        builder: AnnotatedString.Builder,
        model: ImageWidgetModel,
        widthPx: Float,
        heightPx: Float,
        content: @Composable () -> Unit,
    ) {
        // Falls back from a non-empty alt text to the title, then to the URL; an empty title is
        // still used, since only the alt text is checked for emptiness.
        val placeholderValue =
            model.altText.takeIf { value -> value.isNotEmpty() } ?: model.title ?: model.url
        appendTextElement(builder, model, placeholderValue, widthPx, heightPx, content)
    }

    /**
     * Size comes from the math result, and the content lambda renders that result from the model's
     * LaTeX; the request counter is not touched here.
     */
    fun emitInlineMathWidget(
        builder: AnnotatedString.Builder,
        model: InlineMathWidgetModel,
        mathResult: MathResult,
        density: Density,
    ) {
        appendTextElement(
            builder = builder,
            widget = model,
            placeholderValue = model.latex,
            widthPx = mathResult.width,
            heightPx = mathResult.height,
        ) {
            mathResult.content(model.latex)
        }
    }

    fun appendInlineElement(
        builder: AnnotatedString.Builder,
        model: SpoilerWidgetModel,
        widthPx: Float,
        heightPx: Float,
        content: @Composable () -> Unit,
    ) = appendTextElement(builder, model, model.alternateText, widthPx, heightPx, content)

    fun appendInlineElement(
        builder: AnnotatedString.Builder,
        model: DirectiveInlineWidgetModel,
        widthPx: Float,
        heightPx: Float,
        content: @Composable () -> Unit,
    ) = appendTextElement(builder, model, model.alternateText, widthPx, heightPx, content)

    fun appendInlineElement(
        builder: AnnotatedString.Builder,
        model: RubyTextWidgetModel,
        widthPx: Float,
        heightPx: Float,
        content: @Composable () -> Unit,
    ) = appendTextElement(builder, model, model.base, widthPx, heightPx, content)

    fun putPaintPayload(
        placeholderId: Long,
        payload: InlineLayout,
    ) {
        // A repeated id replaces the stored payload but still adds a second inline segment.
        paintPayloads[PlaceholderId(placeholderId)] = payload
        flowSegments?.let {
            FlowSegmenter.appendPayload(
                segments = it,
                atomId = placeholderId,
                placeholder = payload.placeholder,
                sourceStart = inlineLength,
            )
        }
        // Advanced only after the segment is added, so the inline run starts at the offset that
        // precedes this payload.
        inlineLength += payload.text.length
    }

    private fun appendTextElement(
        builder: AnnotatedString.Builder,
        widget: InlineWidget,
        placeholderValue: String,
        widthPx: Float,
        heightPx: Float,
        content: @Composable () -> Unit,
    ) {
        // Every widget overload funnels through here, differing only in the text passed as the
        // placeholder value.
        val placeholderId = PlaceholderId.fromWidget(widget).value
        appendPaintPayload(
            builder = builder,
            placeholderId = placeholderId,
            payload =
                InlinePlaceholders.createPaintPayload(
                    text = placeholderValue,
                    widthPx = widthPx,
                    heightPx = heightPx,
                    content = content,
                ),
        )
    }
}
