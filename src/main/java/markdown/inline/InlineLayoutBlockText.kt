/*
 * Draws one block of inline markdown through the inline layout engine inside a custom Layout. The
 * public composable reads the theme, callbacks, density and measurers from composition locals,
 * derives an epoch key, and asks a LayoutFactory for an inline node. That node, the factory and
 * the key are then shared by the measure policy and the painted content. The content lays the
 * paragraph out at the width its BoxWithConstraints receives and paints it. The measure policy
 * sizes the block to that child and answers intrinsic queries straight from the engine.
 */
package markdown.inline

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import app.tormerio.LayoutCacheKey
import app.tormerio.LayoutFactory
import app.tormerio.layoutParagraphNode
import app.tormerio.measureMinWidth
import app.tormerio.measureWidth
import app.markdown.compose.PaintInlineLayoutContent
import doc.model.InlineModel
import directive.DirectiveRegistry
import highlight.CodeTheme
import math.MathRenderer
import math.rememberMathRenderer
import markdown.renderer.LocalCodeTheme
import markdown.renderer.LocalDirectiveRegistry
import markdown.renderer.LocalMarkdownTheme
import markdown.renderer.LocalOnFootnoteClick
import markdown.renderer.LocalOnLinkClick
import markdown.renderer.MarkdownTheme

/**
 * Renders an inline block through the inline layout engine.
 */
@Composable
fun InlineLayoutBlockText(
    model: InlineModel,
    style: TextStyle,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    val theme = LocalMarkdownTheme.current
    val directiveRegistry = LocalDirectiveRegistry.current
    val onLinkClick = LocalOnLinkClick.current
    val onFootnoteClick = LocalOnFootnoteClick.current
    val mathRenderer = rememberMathRenderer()
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val textMeasurer = rememberTextMeasurer()
    val inlineCodeTheme = LocalCodeTheme.current
    // Created once for this call site with no keys, so the same factory instance serves node
    // creation, paragraph layout and intrinsic height queries across recompositions.
    val inlineLayoutRuntime = remember { LayoutFactory() }
    // The config argument is passed as null here. The returned key changes whenever the theme,
    // code theme, registry, either callback, density values, text measurer or math renderer
    // changes.
    val inlineLayoutEpoch = rememberInlineLayoutEpoch(
        theme,
        inlineCodeTheme,
        directiveRegistry,
        null,
        onLinkClick,
        onFootnoteClick,
        density,
        textMeasurer,
        mathRenderer,
    )
    // This is not wrapped in remember here, so it runs on every recomposition. The result is a
    // remember key below, and a result not equal to the previous one rebuilds both the measure
    // policy and the paragraph layout.
    val inlineResult = inlineLayoutRuntime.createNode(
        model,
        style,
        inlineLayoutEpoch,
        theme,
        directiveRegistry,
        onLinkClick,
        onFootnoteClick,
        mathRenderer,
        density,
        textMeasurer,
        inlineCodeTheme,
    )
    val blockId = model.identity
    // The policy is rebuilt only when one of these keys changes. The model is keyed through its
    // identity rather than by value.
    val measurePolicy = remember(
        blockId,
        inlineResult,
        style,
        density,
        textMeasurer,
        maxLines,
        inlineLayoutRuntime,
        inlineLayoutEpoch,
    ) {
        createMeasurePolicy(
            model,
            inlineResult,
            style,
            maxLines,
            inlineLayoutRuntime,
            inlineLayoutEpoch,
            density,
            textMeasurer,
        )
    }
    // The content emits a single BoxWithConstraints child, which the policy measures with the
    // incoming constraints and places at the origin.
    Layout(
        content = {
            InlineLayoutBlockMeasuredContent(
                model,
                style,
                theme,
                directiveRegistry,
                onLinkClick,
                onFootnoteClick,
                mathRenderer,
                density,
                textMeasurer,
                maxLines,
                inlineCodeTheme,
                inlineResult,
                inlineLayoutRuntime,
                inlineLayoutEpoch,
                layoutDirection,
            )
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

/**
 * Lays the inline node out at the maximum width this child is offered and paints the result. Every
 * argument is a remember key, so the paragraph is laid out again only when one of them or the
 * width changes.
 */
@Composable
private fun InlineLayoutBlockMeasuredContent(
    model: InlineModel,
    style: TextStyle,
    theme: MarkdownTheme,
    directiveRegistry: DirectiveRegistry,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    mathRenderer: MathRenderer,
    density: Density,
    textMeasurer: TextMeasurer,
    maxLines: Int,
    inlineCodeTheme: CodeTheme?,
    inlineResult: InlineRenderResult,
    inlineLayoutRuntime: LayoutFactory,
    inlineLayoutEpoch: LayoutCacheKey,
    layoutDirection: LayoutDirection,
) {
    BoxWithConstraints {
        // Converts the offered max width to pixels with the same density used elsewhere; for
        // example, 200.dp at density 2.5 gives 500f. With unbounded width constraints this value
        // is infinite.
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val layout = remember(
            model,
            style,
            theme,
            directiveRegistry,
            onLinkClick,
            onFootnoteClick,
            mathRenderer,
            density,
            textMeasurer,
            maxWidthPx,
            maxLines,
            inlineCodeTheme,
            inlineResult,
            inlineLayoutRuntime,
            inlineLayoutEpoch,
            layoutDirection,
        ) {
            // The paragraph is laid out at the origin with the full available width, matching the
            // (0, 0) placement done by the measure policy.
            layoutParagraphNode(
                identity = model.identity,
                model = model,
                style = style,
                x = 0f,
                y = 0f,
                width = maxWidthPx,
                theme = theme,
                node = inlineResult,
                density = density,
                textMeasurer = textMeasurer,
                factory = inlineLayoutRuntime,
                cacheKey = inlineLayoutEpoch,
                maxLines = maxLines,
                layoutDirection = layoutDirection,
            )
        }
        // Paints with an empty modifier, because the caller's modifier is already applied by the
        // enclosing Layout.
        PaintInlineLayoutContent(layout, Modifier)
    }
}

/**
 * Sizes the block to its single child; intrinsic sizes come from the inline layout engine.
 */
private fun createMeasurePolicy(
    model: InlineModel,
    inlineResult: InlineRenderResult,
    style: TextStyle,
    blockMaxLines: Int,
    layoutFactory: LayoutFactory,
    cacheKey: LayoutCacheKey,
    density: Density,
    textMeasurer: TextMeasurer,
): MeasurePolicy = object : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // singleOrNull yields null for zero or several children, and in that case nothing is
        // measured or placed.
        val placeable = measurables.singleOrNull()?.measure(constraints)
        // Without a measured child, the block falls back to the smallest size the constraints
        // allow.
        val width = placeable?.width ?: constraints.minWidth
        val height = placeable?.height ?: constraints.minHeight
        return layout(width, height) {
            placeable?.place(0, 0)
        }
    }

    // The height argument and the measurables are ignored. BoxWithConstraints uses subcomposition,
    // which does not answer intrinsic queries, so widths are computed from the node's flow input
    // instead.
    override fun IntrinsicMeasureScope.minIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int {
        return measureMinWidth(inlineResult.flowInput, style, textMeasurer)
    }

    // Derived from the same flow input, style and text measurer as the minimum, so parents get
    // both width bounds from one source.
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int {
        return measureWidth(inlineResult.flowInput, style, textMeasurer)
    }

    // The result depends on the width the parent proposes. For example, asking at 300 px returns
    // the height of the block laid out at 300 px under the block's maxLines limit.
    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int,
    ): Int {
        return layoutFactory.measureHeight(
            blockId = model.identity,
            inline = inlineResult,
            style = style,
            epochKey = cacheKey,
            density = density,
            textMeasurer = textMeasurer,
            maxLines = blockMaxLines,
            width = width,
        )
    }

    // Makes the same call as the minimum, so the min and max intrinsic heights are always equal
    // for a given width.
    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int,
    ): Int {
        return layoutFactory.measureHeight(
            blockId = model.identity,
            inline = inlineResult,
            style = style,
            epochKey = cacheKey,
            density = density,
            textMeasurer = textMeasurer,
            maxLines = blockMaxLines,
            width = width,
        )
    }
}
