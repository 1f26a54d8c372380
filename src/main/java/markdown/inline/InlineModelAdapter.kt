/*
 * Turns an InlineModel into a Compose AnnotatedString, plus the side data that painting and flow
 * layout need. toInlineRenderResult creates one AnnotatedString.Builder and one
 * InlineRenderBuildContext, and appendNodes walks the atoms in order. Text atoms are
 * whitespace-trimmed next to math, styled from their marks and wrapped in clickable link
 * annotations. Widget atoms go to a per-kind function that either reserves an inline element of an
 * estimated pixel size with a composable, or falls back to plain styled text. Every append goes
 * through the context. Its paint payloads, the flow segment list it was given and its math request
 * count are read back once all atoms are done.
 */
package markdown.inline

import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import code.InlineCodeWidget
import code.InlineStyleFactory
import code.measureInlineCode
import directive.DirectiveRegistry
import app.tormerio.ParagraphElement
import app.tormerio.TormeRioInput
import kotlin.math.ceil
import math.MathRenderer
import math.MathOptions
import doc.model.DirectiveInlineWidgetModel
import doc.model.ImageWidgetModel
import doc.model.InlineAtom
import doc.model.InlineCodeWidgetModel
import doc.model.InlineMathWidgetModel
import doc.model.InlineModel
import doc.model.RubyTextWidgetModel
import doc.model.SpanMark
import doc.model.SpoilerWidgetModel
import doc.model.TextAtom
import doc.model.WidgetAtom
import markdown.renderer.DefaultMarkdownImage
import markdown.renderer.LocalMarkdownImage
import markdown.renderer.MarkdownImageData
import markdown.renderer.MarkdownTheme
import factory.MarkdownComponents
import highlight.CodeTheme
import textutil.MathCharacters
import ui.dimens.DimensionTokens

/**
 * Builds the whole result in one pass. Nothing is read from the context until appendNodes returns,
 * so the returned payloads, flow input and request count reflect every atom in the model.
 */
internal fun InlineModel.toInlineRenderResult(
    theme: MarkdownTheme,
    textStyle: TextStyle,
    directiveRegistry: DirectiveRegistry,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    mathRenderer: MathRenderer,
    density: Density,
    textMeasurer: TextMeasurer,
    codeTheme: CodeTheme?,
): InlineRenderResult {
    // The context gets this list, and the same list is wrapped in TormeRioInput afterwards, so any
    // segments the context adds during appendNodes end up in flowInput.
    val flowInputSegments = mutableListOf<ParagraphElement>()
    // A LinkedHashMap keeps paint payloads in the order the atoms added them.
    val renderContext = InlineRenderBuildContext(
        paintPayloads = linkedMapOf(),
        flowSegments = flowInputSegments,
    )
    val builder = AnnotatedString.Builder()
    appendNodes(
        builder = builder,
        model = this,
        theme = theme,
        textStyle = textStyle,
        renderContext = renderContext,
        directiveRegistry = directiveRegistry,
        onLinkClick = onLinkClick,
        onFootnoteClick = onFootnoteClick,
        mathRenderer = mathRenderer,
        density = density,
        textMeasurer = textMeasurer,
        codeTheme = codeTheme,
    )

    // inlineMathBuildRequests counts each math widget that reached appendMath, including ones
    // whose rendering failed and fell back to text.
    return InlineRenderResult(
        annotated = builder.toAnnotatedString(),
        paintPayloads = renderContext.paintPayloads,
        flowInput = TormeRioInput(flowInputSegments),
        inlineMathBuildRequests = renderContext.requestCount,
    )
}

/**
 * Appends atoms strictly in list order, so the text offsets in the builder follow the model's atom
 * order.
 */
internal fun appendNodes(
    builder: AnnotatedString.Builder,
    model: InlineModel,
    theme: MarkdownTheme,
    textStyle: TextStyle,
    renderContext: InlineRenderBuildContext,
    directiveRegistry: DirectiveRegistry,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    mathRenderer: MathRenderer,
    density: Density,
    textMeasurer: TextMeasurer,
    codeTheme: CodeTheme?,
) {
    model.atoms.forEachIndexed { index, atom ->
        when (atom) {
            is TextAtom -> {
                // Neighbours are looked up in the original model.atoms, so trimming depends only
                // on whether the adjacent atom is math, not on any trimming done to it.
                val trimmedAtom = trimAdjacentWhitespace(model.atoms, index, atom)
                // logicalStart is where the trimmed text begins inside the original. For example,
                // "  +x" trimmed to "+x" gives indexOf 2, and a text trimmed only at its end gives
                // 0. logicalEnd stays at the original length even when trailing whitespace was
                // dropped.
                appendTextNode(
                    atom = trimmedAtom,
                    builder = builder,
                    theme = theme,
                    renderContext = renderContext,
                    onLinkClick = onLinkClick,
                    onFootnoteClick = onFootnoteClick,
                    logicalStart = atom.text.indexOf(trimmedAtom.text).coerceAtLeast(0),
                    logicalEnd = atom.text.length,
                )
            }
            is WidgetAtom -> appendContent(
                atom = atom,
                builder = builder,
                theme = theme,
                textStyle = textStyle,
                renderContext = renderContext,
                directiveRegistry = directiveRegistry,
                onLinkClick = onLinkClick,
                onFootnoteClick = onFootnoteClick,
                mathRenderer = mathRenderer,
                density = density,
                textMeasurer = textMeasurer,
                codeTheme = codeTheme,
            )
        }
    }
}

// Drops whitespace between a math widget and a neighbouring character that should stick to it.
private fun trimAdjacentWhitespace(
    atoms: List<InlineAtom>,
    index: Int,
    atom: TextAtom,
): TextAtom {
    var text = atom.text
    // An empty text is returned unchanged before any neighbour checks.
    if (text.isEmpty()) return atom

    val previous = atoms.getOrNull(index - 1)
    val next = atoms.getOrNull(index + 1)

    // Leading whitespace goes only when the previous atom is math and the first non-whitespace
    // character is attachable per MathCharacters. A whitespace-only text has no such character, so
    // it is kept whole even between two math atoms.
    if (previous?.isMathNode() == true && text.firstOrNull()?.isWhitespace() == true) {
        val firstNonWhitespace = text.firstOrNull { !it.isWhitespace() }
        if (firstNonWhitespace != null && MathCharacters.isAttachable(firstNonWhitespace)) {
            text = text.trimStart()
        }
    }

    // The same rule applies at the end, against the next atom. A text between two math atoms can
    // lose whitespace on both sides.
    if (next?.isMathNode() == true && text.lastOrNull()?.isWhitespace() == true) {
        val lastNonWhitespace = text.lastOrNull { !it.isWhitespace() }
        if (lastNonWhitespace != null && MathCharacters.isAttachable(lastNonWhitespace)) {
            text = text.trimEnd()
        }
    }

    // Returns the same instance when nothing was trimmed, so a copy is made only for a changed
    // text.
    return if (text == atom.text) atom else atom.copy(text = text)
}

/**
 * Only InlineMathWidgetModel counts. Images, code and other widgets never trigger trimming.
 */
private fun InlineAtom.isMathNode(): Boolean {
    val widgetAtom = this as? WidgetAtom ?: return false
    return widgetAtom.widget is InlineMathWidgetModel
}

private fun appendTextNode(
    atom: TextAtom,
    builder: AnnotatedString.Builder,
    theme: MarkdownTheme,
    renderContext: InlineRenderBuildContext,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    logicalStart: Int,
    logicalEnd: Int,
) {
    // When several link-like marks are present, the last one in the list decides which clickable
    // wrapper is used.
    val linkMark = atom.marks.lastOrNull { it.kind == "link" || it.kind == "footnote" || it.kind == "citation" }
    val abbreviationText = atom.marks.lastOrNull { it.kind == "abbreviation" }?.payload?.get("fullText")
    // Marks are merged in list order, so a later mark overrides properties set by an earlier one.
    // Link, footnote and citation marks map to an empty style here; their look comes from
    // TextLinkStyles below.
    val marksStyle = atom.marks.fold(SpanStyle()) { acc, mark -> acc.merge(mark.toSpanStyle(theme)) }

    // Kept as a lambda so that each link branch can call it inside withLink, nesting the
    // abbreviation annotation and mark style within the link range.
    val appendContent: (AnnotatedString.Builder) -> Unit = { segmentBuilder ->
        if (!abbreviationText.isNullOrEmpty()) {
            // Balanced by the pop at the end of the lambda. Both checks use the same condition, so
            // the push and the pop always pair up.
            segmentBuilder.pushStringAnnotation(tag = "abbreviation", annotation = abbreviationText)
        }
        if (marksStyle != SpanStyle()) {
            val index = segmentBuilder.pushStyle(marksStyle)
            // The try/finally pops back to this exact index, keeping the style stack balanced even
            // if append throws.
            try {
                segmentBuilder.append(atom.text)
            } finally {
                segmentBuilder.pop(index)
            }
        } else {
            segmentBuilder.append(atom.text)
        }
        if (!abbreviationText.isNullOrEmpty()) {
            segmentBuilder.pop()
        }
    }
    // The segment is built as its own AnnotatedString and handed to the context together with the
    // logical range, not appended to the builder directly.
    val segmentContent = when (linkMark?.kind) {
        "citation" -> buildAnnotatedString {
            // Citations share the footnote look: link colour, footnote font size and superscript
            // shift.
            withLink(
                LinkAnnotation.Clickable(
                    tag = "citation",
                    styles = TextLinkStyles(
                        style = SpanStyle(
                            color = theme.linkColor,
                            fontSize = theme.footnoteStyle.fontSize,
                            baselineShift = BaselineShift.Superscript,
                        ),
                    ),
                    linkInteractionListener = {},
                ),
            ) {
                appendContent(this)
            }
        }
        "link" -> {
            // A missing target becomes an empty string, and that is still passed to onLinkClick on
            // click.
            val target = linkMark.payload["target"].orEmpty()
            // A link mark may supply its own annotation tag; otherwise "link" is used.
            val tag = linkMark.payload["tag"] ?: "link"
            buildAnnotatedString {
                withLink(
                    LinkAnnotation.Clickable(
                        tag = tag,
                        styles = TextLinkStyles(SpanStyle(color = theme.linkColor, textDecoration = TextDecoration.Underline)),
                        linkInteractionListener = { onLinkClick?.invoke(target) },
                    ),
                ) {
                    appendContent(this)
                }
            }
        }
        "footnote" -> {
            // A missing label becomes an empty string passed to onFootnoteClick.
            val label = linkMark.payload["label"].orEmpty()
            buildAnnotatedString {
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "footnote",
                        styles = TextLinkStyles(
                            style = SpanStyle(
                                color = theme.linkColor,
                                fontSize = theme.footnoteStyle.fontSize,
                                baselineShift = BaselineShift.Superscript,
                            ),
                        ),
                        linkInteractionListener = { onFootnoteClick?.invoke(label) },
                    ),
                ) {
                    appendContent(this)
                }
            }
        }
        else -> buildAnnotatedString {
            appendContent(this)
        }
    }
    renderContext.appendSegment(builder, segmentContent, logicalStart, logicalEnd)
}

/**
 * Maps a mark kind to the span style it adds. Unknown kinds yield an empty SpanStyle, which adds
 * nothing when merged. Subscript and superscript merge the baseline shift last, so it wins over
 * any shift in the theme style.
 */
internal fun SpanMark.toSpanStyle(theme: MarkdownTheme): SpanStyle = when (kind) {
    "strong" -> SpanStyle(fontWeight = FontWeight.Bold)
    "emphasis" -> SpanStyle(fontStyle = FontStyle.Italic)
    "highlight" -> SpanStyle(background = theme.highlightColor)
    "inserted" -> theme.insertedTextStyle
    "strikethrough" -> theme.strikethroughStyle
    "kbd" -> theme.kbdStyle
    "abbreviation" -> theme.abbreviationStyle
    "subscript" -> theme.subscriptStyle.merge(SpanStyle(baselineShift = BaselineShift.Subscript))
    "superscript" -> theme.superscriptStyle.merge(SpanStyle(baselineShift = BaselineShift.Superscript))
    "html_code" -> theme.inlineCodeStyle.copy(background = theme.inlineCodeBackground)
    "styled" -> {
        // The inline style attribute and the class list are parsed independently, and either may
        // be absent.
        val inline = payload["style"]?.let(::parseStyle)
        val classes = payload["class"]?.let(::parseClasses).orEmpty()
        val fragment = fromClasses(classes, theme)
        when {
            // The inline style is merged over the class-derived style, so inline properties win
            // where both set the same one.
            fragment != null && inline != null -> fragment.merge(inline)
            inline != null -> inline
            fragment != null -> fragment
            else -> SpanStyle()
        }
    }
    "underline" -> SpanStyle(textDecoration = TextDecoration.Underline)
    "inline_html" -> SpanStyle(
        color = Color.Gray,
        fontSize = 14.sp,
        fontFamily = FontFamily.Monospace,
    )
    else -> SpanStyle()
}

/**
 * Dispatches on the widget model type. Every branch ends in an inline element, a math widget or
 * fallback text through the shared context.
 */
private fun appendContent(
    atom: WidgetAtom,
    builder: AnnotatedString.Builder,
    theme: MarkdownTheme,
    textStyle: TextStyle,
    renderContext: InlineRenderBuildContext,
    directiveRegistry: DirectiveRegistry,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    mathRenderer: MathRenderer,
    density: Density,
    textMeasurer: TextMeasurer,
    codeTheme: CodeTheme?,
) {
    when (val widgetModel = atom.widget) {
        is InlineCodeWidgetModel -> appendInlineCode(
            builder = builder,
            widget = widgetModel,
            theme = theme,
            renderContext = renderContext,
            density = density,
            textMeasurer = textMeasurer,
            codeTheme = codeTheme,
        )

        is RubyTextWidgetModel -> appendRubyText(
            builder = builder,
            widget = widgetModel,
            theme = theme,
            renderContext = renderContext,
            density = density,
        )

        is ImageWidgetModel -> appendImage(
            builder = builder,
            widget = widgetModel,
            renderContext = renderContext,
            density = density,
        )

        is InlineMathWidgetModel -> appendMath(
            builder = builder,
            widget = widgetModel,
            theme = theme,
            textStyle = textStyle,
            renderContext = renderContext,
            mathRenderer = mathRenderer,
            density = density,
        )

        is SpoilerWidgetModel -> appendSpoiler(
            builder = builder,
            widget = widgetModel,
            theme = theme,
            textStyle = textStyle,
            renderContext = renderContext,
            directiveRegistry = directiveRegistry,
            onLinkClick = onLinkClick,
            onFootnoteClick = onFootnoteClick,
            mathRenderer = mathRenderer,
            density = density,
            textMeasurer = textMeasurer,
            codeTheme = codeTheme,
        )

        is DirectiveInlineWidgetModel -> appendDirective(
            builder = builder,
            widget = widgetModel,
            theme = theme,
            renderContext = renderContext,
            directiveRegistry = directiveRegistry,
            density = density,
        )
    }
}

/**
 * Density, measurer and theme are nullable here, so the same function can fall back to plain text
 * when any of them is missing.
 */
private fun appendInlineCode(
    builder: AnnotatedString.Builder,
    widget: InlineCodeWidgetModel,
    theme: MarkdownTheme,
    renderContext: InlineRenderBuildContext,
    density: Density?,
    textMeasurer: TextMeasurer?,
    codeTheme: CodeTheme?,
) {
    // Without all three, the code is appended as ordinary text in the theme's inline code style
    // with its background, not as a measured widget.
    if (density == null || textMeasurer == null || codeTheme == null) {
        renderContext.appendInlineText(builder, widget.code, theme.inlineCodeStyle.copy(background = theme.inlineCodeBackground))
        return
    }

    val state = InlineStyleFactory.fromCodeTheme(codeTheme)
    // Measures the code with the same style state the widget will use, so the reserved placeholder
    // matches the drawn content.
    val size = measureInlineCode(widget.code, state, density, textMeasurer)
    renderContext.appendInlineElement(
        builder = builder,
        model = widget,
        widthPx = ceil(size.width),
        heightPx = size.height,
    ) {
        InlineCodeWidget(
            code = widget.code,
            styleState = state,
        )
    }
}

private fun appendRubyText(
    builder: AnnotatedString.Builder,
    widget: RubyTextWidgetModel,
    theme: MarkdownTheme,
    renderContext: InlineRenderBuildContext,
    density: Density?,
) {
    val bodyFontSize = theme.bodyStyle.fontSize.value
    // Width is estimated in tenths of a unit: characters above 127 count 12 and the rest count 7.
    // For example, "漢字" at a 16sp body gives 2 + 2.4 * 16 = 40.4sp.
    val textWidth = widget.base.fold(0) { acc, char ->
        acc + if (char.code > 127) 12 else 7
    }
    // The 2-unit padding and the per-character estimate are in sp and are converted to px by toPx.
    val widthPx = toPx(density, 2f + (textWidth / 10f) * bodyFontSize)
    // The height is two body-size lines tall.
    val heightPx = toPx(density, bodyFontSize * 2f)

    renderContext.appendInlineElement(
        builder = builder,
        model = widget,
        widthPx = widthPx,
        heightPx = heightPx,
    ) {
        // The composable only receives base, annotation and theme. Sizing is fixed by the estimate
        // above, not measured from this content.
        RubyTextContent(
            base = widget.base,
            annotation = widget.annotation,
            theme = theme,
        )
    }
}


private fun appendImage(
    builder: AnnotatedString.Builder,
    widget: ImageWidgetModel,
    renderContext: InlineRenderBuildContext,
    density: Density,
) {
    // Each dimension falls back to its DimensionTokens default on its own. For example, an image
    // with only width 100 gets 100dp wide and the default height.
    val widthPx = with(density) { widget.width?.let { it.dp.toPx() } ?: DimensionTokens.imageWidth.toPx() }
    val heightPx = with(density) { widget.height?.let { it.dp.toPx() } ?: DimensionTokens.imageHeight.toPx() }
    renderContext.appendInlineElement(
        builder = builder,
        model = widget,
        widthPx = widthPx,
        heightPx = heightPx,
    ) {
        // This block runs as composable content, which is why LocalMarkdownImage.current can be
        // read here rather than when the atom is appended.
        val imageData = MarkdownImageData(
            url = widget.url,
            altText = widget.altText,
            title = widget.title,
            width = widget.width,
            height = widget.height,
            attributes = widget.attributes,
        )
        val renderer = LocalMarkdownImage.current
        // A renderer supplied through the composition local takes precedence; otherwise
        // DefaultMarkdownImage draws the image.
        if (renderer != null) {
            renderer(imageData, Modifier)
        } else {
            DefaultMarkdownImage(imageData)
        }
    }
}

private fun appendMath(
    builder: AnnotatedString.Builder,
    widget: InlineMathWidgetModel,
    theme: MarkdownTheme,
    textStyle: TextStyle,
    renderContext: InlineRenderBuildContext,
    mathRenderer: MathRenderer,
    density: Density,
) {
    // The request is counted before rendering, so a failed render still increments the count.
    renderContext.incrementRequestCount()
    // Only the trimmed expression is rendered, but the fallback below shows the untrimmed
    // widget.latex.
    val normalizedExpression = widget.latex.trim()
    val result = mathRenderer.render(
        normalizedExpression,
        MathOptions(
            fontSize = theme.mathFontSize.sp,
            latexTheme = theme.latexTheme,
        ),
    )
    // A null result means rendering failed. The raw LaTeX then appears as plain text in the host
    // text style.
    if (result == null) {
        renderContext.appendInlineText(
            builder = builder,
            text = widget.latex,
            style = textStyle.toSpanStyle(),
        )
        return
    }
    renderContext.emitInlineMathWidget(
        builder = builder,
        model = widget,
        mathResult = result,
        density = density,
    )
}

private fun appendSpoiler(
    builder: AnnotatedString.Builder,
    widget: SpoilerWidgetModel,
    theme: MarkdownTheme,
    textStyle: TextStyle,
    renderContext: InlineRenderBuildContext,
    directiveRegistry: DirectiveRegistry,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    mathRenderer: MathRenderer,
    density: Density,
    textMeasurer: TextMeasurer,
    codeTheme: CodeTheme?,
) {
    val bodyFontSize = theme.bodyStyle.fontSize.value
    // Rough width estimate in tenths of a character: wide characters count 12, others 7.
    val textWidth = widget.alternateText.fold(0) { acc, char ->
        acc + if (char.code > 127) 12 else 7
    }
    // The estimate uses altText, not the spoiler's content model, and adds 8 for padding. For
    // example, "abc" at 16sp gives 8 + 2.1 * 16 = 41.6sp.
    val widthPx = toPx(density, 8f + (textWidth / 10f) * bodyFontSize)
    // The height is 1.5 times the body font size, converted through toPx like the width.
    val heightPx = toPx(density, bodyFontSize * 1.5f)

    renderContext.appendInlineElement(
        builder = builder,
        model = widget,
        widthPx = widthPx,
        heightPx = heightPx,
    ) {
        // The spoiler's content model is rendered with the same callbacks, renderers and code
        // theme as the surrounding text.
        SpoilerContent(
            model = widget.content,
            theme = theme,
            hostTextStyle = textStyle,
            directiveRegistry = directiveRegistry,
            onLinkClick = onLinkClick,
            onFootnoteClick = onFootnoteClick,
            mathRenderer = mathRenderer,
            density = density,
            textMeasurer = textMeasurer,
            inlineCodeTheme = codeTheme,
        )
    }
}

private fun appendDirective(
    builder: AnnotatedString.Builder,
    widget: DirectiveInlineWidgetModel,
    theme: MarkdownTheme,
    renderContext: InlineRenderBuildContext,
    directiveRegistry: DirectiveRegistry,
    density: Density?,
) {
    // Directives are resolved by tag name. An unregistered tag takes the plain-text branch below.
    val directiveComponent = directiveRegistry.lookup(widget.tagName)
    if (directiveComponent != null) {
        val bodyFontSize = theme.bodyStyle.fontSize.value
        val textWidth = widget.alternateText.fold(0) { acc, char ->
            acc + if (char.code > 127) 12 else 7
        }
        // The size estimate matches the spoiler formula. For example, "ab" at a 16sp body gives 8
        // + 1.4 * 16 = 30.4sp.
        val widthPx = toPx(density, 8f + (textWidth / 10f) * bodyFontSize)
        val heightPx = toPx(density, bodyFontSize * 1.5f)

        renderContext.appendInlineElement(
            builder = builder,
            model = widget,
            widthPx = widthPx,
            heightPx = heightPx,
        ) {
            // The registered component receives the value that MarkdownComponents.createComposable
            // returns for the tag and args, given a BasicText lambda showing alternateText.
            directiveComponent(MarkdownComponents.createComposable(widget.tagName, widget.args) { BasicText(widget.alternateText) })
        }
    } else {
        // Unregistered directives show their alternate text in link colour and monospace at 0.875
        // of body size, for example 14sp for a 16sp body.
        renderContext.appendInlineText(
            builder = builder,
            text = widget.alternateText,
            style = SpanStyle(
                color = theme.linkColor,
                fontSize = theme.bodyStyle.fontSize * 0.875f,
                fontFamily = FontFamily.Monospace,
            ),
        )
    }
}

/**
 * Treats value as sp and converts it with the density. With a null density, the number is returned
 * unchanged and used directly as px.
 */
private fun toPx(density: Density?, value: Float): Float {
    return density?.run { value.sp.toPx() } ?: value
}
