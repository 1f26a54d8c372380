/*
 * Produces inline render results and flowed line layouts through two caches, so repeated layout
 * passes can reuse earlier work. createNode turns an InlineModel into an InlineRenderResult.
 * createBlock flows that result into a TormeRioLayout for a given width and line cap.
 * measureHeight runs createBlock and rounds the height up. Each public request, and each build run
 * inside a cache's compute lambda, bumps its own counter in the shared LayoutCounters.
 */
package app.tormerio

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import app.hash.LayoutIdentity
import highlight.CodeTheme
import directive.DirectiveRegistry
import doc.model.InlineModel
import markdown.inline.InlineRenderResult
import markdown.inline.toInlineRenderResult
import markdown.renderer.MarkdownTheme
import math.MathRenderer
import kotlin.math.ceil

internal class LayoutFactory {
    /**
     * Render results are looked up by cache key, model stableId, contentRevision and style.
     */
    private val textCache = NodeCache()
    /**
     * Flowed layouts are looked up by cache key, layoutRevision, width, maxLines and style.
     */
    private val lineCache = TormeRioLayoutCache()
    private val counters = LayoutCounters()

    fun measureHeight(
        blockId: LayoutIdentity,
        inline: InlineRenderResult,
        style: TextStyle,
        epochKey: LayoutCacheKey,
        density: Density,
        textMeasurer: TextMeasurer,
        maxLines: Int,
        width: Int,
    ): Int {
        // A width of Int.MAX_VALUE or a non-positive width means unconstrained, so the text's own
        // measured width is used instead; it is floored at 1, so a measured 0 becomes 1.
        val resolvedWidth =
            if (width == Int.MAX_VALUE || width <= 0) {
                measureWidth(inline.flowInput, style, textMeasurer).coerceAtLeast(1)
            } else {
                width
            }
        // The layout height is a Float, and ceil rounds it up so the returned Int covers it; for
        // example, 37.2 becomes 38.
        return ceil(createBlock(blockId, inline, style, epochKey, density, textMeasurer, resolvedWidth.toFloat(), maxLines).heightPx).toInt()
    }

    fun createNode(
        model: InlineModel,
        style: TextStyle,
        cacheKey: LayoutCacheKey,
        theme: MarkdownTheme,
        directiveRegistry: DirectiveRegistry,
        onLinkClick: ((String) -> Unit)?,
        onFootnoteClick: ((String) -> Unit)?,
        mathRenderer: MathRenderer,
        density: Density,
        textMeasurer: TextMeasurer,
        codeTheme: CodeTheme?,
    ): InlineRenderResult {
        // Counts every node request, hit or miss; blockCount in buildNode counts only the builds
        // that actually run.
        counters.nodeCount++
        return textCache.getOrCompute(
            cacheKey,
            model.identity.stableId,
            model.identity.contentRevision,
            style,
        ) {
            buildNode(
                model,
                theme,
                style,
                directiveRegistry,
                onLinkClick,
                onFootnoteClick,
                mathRenderer,
                density,
                textMeasurer,
                codeTheme,
            )
        }
    }

    fun createBlock(
        identity: LayoutIdentity,
        node: InlineRenderResult,
        style: TextStyle,
        cacheKey: LayoutCacheKey,
        density: Density,
        textMeasurer: TextMeasurer,
        width: Float,
        maxLines: Int,
    ): TormeRioLayout {
        // Counts every block request; measureCount in buildBlock counts only the line flows that
        // actually run.
        counters.runCount++
        return lineCache.getOrCompute(
            cacheKey,
            identity.layoutRevision,
            width,
            maxLines,
            style,
        ) {
            buildBlock(node, style, density, textMeasurer, width, maxLines)
        }
    }

    private fun buildNode(
        model: InlineModel,
        theme: MarkdownTheme,
        style: TextStyle,
        directiveRegistry: DirectiveRegistry,
        onLinkClick: ((String) -> Unit)?,
        onFootnoteClick: ((String) -> Unit)?,
        mathRenderer: MathRenderer,
        density: Density,
        textMeasurer: TextMeasurer,
        codeTheme: CodeTheme?,
    ): InlineRenderResult {
        counters.blockCount++
        return model.toInlineRenderResult(theme, style, directiveRegistry, onLinkClick, onFootnoteClick, mathRenderer, density, textMeasurer, codeTheme).also {
            // Each time a node is built, its count of inline math build requests is added to the
            // running total.
            counters.mathBuildRequestCount += it.inlineMathBuildRequests
        }
    }

    private fun buildBlock(
        node: InlineRenderResult,
        style: TextStyle,
        density: Density,
        textMeasurer: TextMeasurer,
        width: Float,
        maxLines: Int,
    ): TormeRioLayout {
        counters.measureCount++
        return flowLines(node.flowInput, style, density, textMeasurer, width, maxLines)
    }
}
