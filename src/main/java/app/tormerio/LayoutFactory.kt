package app.tormerio

import app.hash.LayoutIdentity
import code.CodeTheme
import directive.DirectiveRegistry
import doc.model.InlineModel
import markdown.inline.InlineRenderResult
import markdown.inline.toInlineModel
import markdown.renderer.MarkdownTheme
import math.MathRenderer
import kotlin.math.ceil

class LayoutFactory {
    private val textCache = NodeCache()
    private val lineCache = TormeRioLayoutCache()
    private val counters = LayoutCounters()

    fun measureHeight(
        identity: LayoutIdentity,
        node: InlineRenderResult,
        fallbackProvider: be.ac,
        cacheKey: LayoutCacheKey,
        density: bl.c,
        renderTheme: be.V,
        maxLines: Int,
        width: Int,
    ): Int {
        // Int.MAX_VALUE or a non-positive width means unconstrained, so the intrinsic width is
        // measured, never less than 1.
        val resolvedWidth =
            if (width == Int.MAX_VALUE || width <= 0) {
                measureWidth(node.flowInput, fallbackProvider, renderTheme).coerceAtLeast(1)
            } else {
                width
            }
        // Rounds height up so fractional pixels are never clipped: 20.2 becomes 21.
        return ceil(createBlock(identity, node, fallbackProvider, cacheKey, density, renderTheme, resolvedWidth.toFloat(), maxLines).heightPx.toDouble()).toFloat().toInt()
    }

    fun createNode(
        model: InlineModel,
        fallbackProvider: be.ac,
        cacheKey: LayoutCacheKey,
        theme: MarkdownTheme,
        directiveRegistry: DirectiveRegistry,
        onLinkClick: ((String) -> Unit)?,
        onLinkLongClick: ((String) -> Unit)?,
        mathRenderer: MathRenderer,
        density: bl.c,
        renderTheme: be.V,
        codeTheme: CodeTheme?,
    ): InlineRenderResult {
        // Counted on every call, cache hit or not; blockCount counts only actual builds.
        counters.nodeCount++
        return textCache.getOrCompute(
            cacheKey,
            model.identity.id,
            model.identity.revision,
            fallbackProvider,
        ) {
            buildNode(
                model,
                theme,
                fallbackProvider,
                directiveRegistry,
                onLinkClick,
                onLinkLongClick,
                mathRenderer,
                density,
                renderTheme,
                codeTheme,
            )
        }
    }

    fun createBlock(
        identity: LayoutIdentity,
        node: InlineRenderResult,
        fallbackProvider: be.ac,
        cacheKey: LayoutCacheKey,
        density: bl.c,
        renderTheme: be.V,
        width: Float,
        maxLines: Int,
    ): TormeRioLayout {
        counters.runCount++
        return lineCache.getOrCompute(
            cacheKey,
            identity.slot,
            width,
            maxLines,
            fallbackProvider,
        ) {
            buildBlock(node, fallbackProvider, density, renderTheme, width, maxLines)
        }
    }

    private fun buildNode(
        model: InlineModel,
        theme: MarkdownTheme,
        fallbackProvider: be.ac,
        directiveRegistry: DirectiveRegistry,
        onLinkClick: ((String) -> Unit)?,
        onLinkLongClick: ((String) -> Unit)?,
        mathRenderer: MathRenderer,
        density: bl.c,
        renderTheme: be.V,
        codeTheme: CodeTheme?,
    ): InlineRenderResult {
        counters.blockCount++
        return toInlineModel(model, theme, fallbackProvider, directiveRegistry, onLinkClick, onLinkLongClick, mathRenderer, density, renderTheme, codeTheme).also {
            // Accumulates the math build requests reported by each fresh build.
            counters.paragraphCount += it.inlineMathBuildRequests
        }
    }

    private fun buildBlock(
        node: InlineRenderResult,
        fallbackProvider: be.ac,
        density: bl.c,
        renderTheme: be.V,
        width: Float,
        maxLines: Int,
    ): TormeRioLayout {
        // Counts only real flows, not cache hits.
        counters.measureCount++
        return flowLines(node.flowInput, fallbackProvider, density, renderTheme, width, maxLines)
    }
}
