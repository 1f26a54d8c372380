/*
 * Turns a flowed TormeRioLayout into positioned line and run frames for an inline block.
 * layoutParagraph gets a render result from LayoutFactory, and layoutParagraphNode shrinks the
 * area by the insets and gets a layout at that width. layoutRoot then wraps the frame, payloads
 * and the lines produced by layoutLines. layoutLines walks lines top to bottom and items left to
 * right, puts text on the line's baseline, centres placeholders vertically, and finds each
 * placeholder's widget in the map from buildInlineMap.
 */
package app.tormerio

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import app.hash.Fnv1a
import app.hash.LayoutIdentity
import app.layout2.LayoutInlineBlockModel
import app.layout2.LayoutInlineLine
import app.layout2.LayoutInsets
import app.layout2.LayoutRect
import app.layout2.TextRun
import app.layout2.WidgetRun
import highlight.CodeTheme
import directive.DirectiveRegistry
import doc.model.InlineAtom
import doc.model.InlineModel
import doc.model.InlineWidget
import doc.model.WidgetAtom
import markdown.inline.InlineLayout
import markdown.inline.InlineRenderResult
import markdown.inline.PlaceholderId
import markdown.renderer.MarkdownTheme
import math.MathRenderer
import ui.dimens.DimensionTokens

/** Returns the widget carried by a widget atom, or null for any other atom. */
private fun inlineOf(atom: InlineAtom): InlineWidget? {
    return (atom as? WidgetAtom)?.widget
}

/**
 * Maps the PlaceholderId of each widget atom to its widget and skips non-widget atoms; if two
 * widgets yield the same id, the later one wins.
 */
fun buildInlineMap(
    model: InlineModel
): Map<PlaceholderId, InlineWidget> {
    return model.atoms.asSequence()
        .mapNotNull(::inlineOf)
        .associateBy { PlaceholderId.fromWidget(it) }
}

internal fun layoutLines(
    identity: LayoutIdentity,
    left: Float,
    top: Float,
    layout: TormeRioLayout,
    widgets: Map<PlaceholderId, InlineWidget>,
    layoutDirection: LayoutDirection,
): List<LayoutInlineLine> {
    var lineTop = top
    // Each line's top is the running sum of earlier line heights; for example, heights 20 and 24
    // from top 100 put the third line at 144.
    return layout.lines.map { line ->
        val available = (layout.widthPx - line.lineWidthPx).coerceAtLeast(0f)
        // A line shorter than the layout gets the leftover width as slack, clamped at 0 so an
        // over-wide line is not pulled back, and is shifted by its alignment's share of that
        // slack.
        val lineStart = left + alignmentOffset(line.textAlign, available, layoutDirection)
        var cursorX = lineStart
        val runs =
            line.items.map { item ->
                when (item) {
                    is FlowItem.Text -> {
                        // Lines up the item's baseline with the line's: line top 100, line
                        // baseline 16 and item baseline 12 give a run top of 104.
                        val runTop = lineTop + line.baselinePx - item.baselinePx
                        // The id mixes the hash of the run's text with the block's stableId plus
                        // the run's x truncated to Long, so identical text at different x
                        // positions gets different ids; the revisions are copied from the block.
                        val runIdentity = LayoutIdentity(
                            Fnv1a.mix(Fnv1a.hashString(item.text.text), identity.stableId + cursorX.toLong()),
                            identity.contentRevision,
                            identity.layoutRevision,
                            identity.paintRevision,
                        )
                        TextRun(
                            identity = runIdentity,
                            frame = LayoutRect(cursorX, runTop, item.widthPx, item.heightPx),
                            text = item.text,
                            sourceStart = item.sourceStart,
                            sourceEnd = item.sourceEnd,
                        ).also {
                            cursorX += item.widthPx
                        }
                    }

                    is FlowItem.Placeholder -> {
                        val widget = widgets[item.id]
                        // Centres the placeholder in its line: line height 24 and item height 16
                        // give an offset of 4. An item taller than its line is pinned to the line
                        // top rather than rising above it.
                        val centerY =
                            lineTop + ((line.lineHeightPx - item.heightPx) / 2f).coerceAtLeast(0f)
                        // A placeholder id that is absent from widgets makes error throw
                        // IllegalStateException, so every placeholder in the layout needs a
                        // matching widget atom in the model.
                        WidgetRun(
                            identity = widget?.identity ?: identity,
                            frame = LayoutRect(
                                cursorX,
                                centerY,
                                item.widthPx,
                                item.heightPx,
                            ),
                            id = item.id,
                            widget = widget
                                ?: error("Missing inline widget for placeholder ${item.id}"),
                            alternateText = item.alternateText,
                            sourceStart = item.sourceStart,
                            sourceEnd = item.sourceEnd,
                        ).also {
                            cursorX += item.widthPx
                        }
                    }
                }
            }
        // The line frame starts at the aligned x with the line's own width, and its baseline is
        // stored as an absolute y.
        LayoutInlineLine(LayoutRect(lineStart, lineTop, line.lineWidthPx, line.lineHeightPx), lineTop + line.baselinePx, runs).also {
            lineTop += line.lineHeightPx
        }
    }
}

internal fun layoutRoot(
    identity: LayoutIdentity,
    bounds: LayoutRect,
    contentBounds: LayoutRect,
    style: TextStyle,
    layout: TormeRioLayout,
    paintPayloads: Map<PlaceholderId, InlineLayout>,
    widgets: Map<PlaceholderId, InlineWidget>,
    showDivider: Boolean,
    layoutDirection: LayoutDirection,
): LayoutInlineBlockModel {
    return LayoutInlineBlockModel(
        identity = identity,
        frame = bounds,
        contentFrame = contentBounds,
        style = style,
        inlinePayloads = paintPayloads,
        showDivider = showDivider,
        lines = layoutLines(identity, contentBounds.left, contentBounds.top, layout, widgets, layoutDirection),
    )
}

/**
 * Entry point from a model: fetches or builds the render result, then hands the rest to
 * layoutParagraphNode with the same factory and cache key.
 */
internal fun layoutParagraph(
    identity: LayoutIdentity,
    model: InlineModel,
    style: TextStyle,
    x: Float,
    y: Float,
    width: Float,
    insets: LayoutInsets = LayoutInsets(),
    theme: MarkdownTheme,
    directiveRegistry: DirectiveRegistry,
    mathRenderer: MathRenderer,
    density: Density,
    textMeasurer: TextMeasurer,
    factory: LayoutFactory,
    cacheKey: LayoutCacheKey,
    codeTheme: CodeTheme? = null,
    onLinkClick: ((String) -> Unit)? = null,
    onFootnoteClick: ((String) -> Unit)? = null,
    maxLines: Int = Int.MAX_VALUE,
    showDivider: Boolean = false,
    layoutDirection: LayoutDirection = LayoutDirection.Ltr,
): LayoutInlineBlockModel {
    val node = factory.createNode(
        model,
        style,
        cacheKey,
        theme,
        directiveRegistry,
        onLinkClick,
        onFootnoteClick,
        mathRenderer,
        density,
        textMeasurer,
        codeTheme,
    )
    return layoutParagraphNode(
        identity = identity,
        model = model,
        style = style,
        x = x,
        y = y,
        width = width,
        insets = insets,
        theme = theme,
        node = node,
        density = density,
        textMeasurer = textMeasurer,
        factory = factory,
        cacheKey = cacheKey,
        maxLines = maxLines,
        showDivider = showDivider,
        layoutDirection = layoutDirection,
    )
}

internal fun layoutParagraphNode(
    identity: LayoutIdentity,
    model: InlineModel,
    style: TextStyle,
    x: Float,
    y: Float,
    width: Float,
    insets: LayoutInsets = LayoutInsets(),
    theme: MarkdownTheme,
    node: InlineRenderResult,
    density: Density,
    textMeasurer: TextMeasurer,
    factory: LayoutFactory,
    cacheKey: LayoutCacheKey,
    maxLines: Int = Int.MAX_VALUE,
    showDivider: Boolean = false,
    layoutDirection: LayoutDirection = LayoutDirection.Ltr,
): LayoutInlineBlockModel {
    val contentX = x + insets.left
    val contentY = y + insets.top
    // Content width is the width minus both side insets, clamped at 0; for example, 300 with
    // insets 16 and 16 gives 268, and 20 with the same insets gives 0.
    val contentWidth = (width - insets.left - insets.right).coerceAtLeast(0f)
    val block = factory.createBlock(
        identity,
        node,
        style,
        cacheKey,
        density,
        textMeasurer,
        contentWidth,
        maxLines,
    )
    // Space below the text for the heading divider: the spacing token plus the theme's divider
    // thickness, both converted to pixels with the current density.
    val dividerHeight = if (showDivider) {
        with(density) { DimensionTokens.headingDividerSpacing.toPx() + theme.dividerThickness.toPx() }
    } else {
        0f
    }
    val blockHeight = block.heightPx
    // Outer height stacks top inset, text, divider space and bottom inset, so 8 + 60 + 0 + 8 gives
    // 76 without a divider, while the content frame holds only the text height.
    return layoutRoot(
        identity = identity,
        bounds = LayoutRect(x, y, width, insets.top + blockHeight + dividerHeight + insets.bottom),
        contentBounds = LayoutRect(contentX, contentY, contentWidth, blockHeight),
        style = style,
        layout = block,
        paintPayloads = node.paintPayloads,
        widgets = buildInlineMap(model),
        showDivider = showDivider,
        layoutDirection = layoutDirection,
    )
}

/** Horizontal offset of a line inside the free space for its alignment and direction. */
fun alignmentOffset(
    textAlign: TextAlign,
    free: Float,
    layoutDirection: LayoutDirection,
): Float {
    // Left, Right and Center ignore layout direction: with 40 px free they give offsets of 0, 40
    // and 20.
    return when (textAlign) {
        TextAlign.Left -> 0f
        TextAlign.Right -> free
        TextAlign.Center -> free / 2f
        // Flips with direction: all free space under LayoutDirection.Ltr, none otherwise.
        TextAlign.End ->
            if (layoutDirection == LayoutDirection.Ltr) free else 0f

        // These and any unlisted alignment take the opposite flip: none under LayoutDirection.Ltr, all free
        // space otherwise.
        TextAlign.Start,
        TextAlign.Justify,
        TextAlign.Unspecified ->
            if (layoutDirection == LayoutDirection.Ltr) 0f else free

        else ->
            if (layoutDirection == LayoutDirection.Ltr) 0f else free
    }
}
