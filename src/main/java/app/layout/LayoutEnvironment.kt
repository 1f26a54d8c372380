/*
 * Bundles the width, theme, density, callbacks and rendering services that measuring and layout
 * read. LayoutCache keys on its width, spacing, direction and epoch.
 */
package app.layout

import app.diagram.render.RenderCompileEnvironment
import app.tormerio.LayoutCacheKey
import app.tormerio.LayoutFactory
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import math.MathRenderer
import markdown.renderer.DiagramStateCache
import markdown.renderer.MarkdownTheme
import highlight.CodeTheme

/**
 * Equality, as in any data class, compares all fields, callbacks included.
 */
internal data class LayoutEnvironment(
    val viewportWidth: Float,
    val blockSpacing: Float,
    val markdownTheme: MarkdownTheme,
    val codeTheme: CodeTheme?,
    val onLinkClick: ((String) -> Unit)?,
    val onFootnoteClick: ((String) -> Unit)?,
    val density: Density,
    val layoutDirection: LayoutDirection,
    val textMeasurer: TextMeasurer,
    val mathRenderer: MathRenderer,
    val compileEnvironment: RenderCompileEnvironment,
    val diagramStateCache: DiagramStateCache,
    val inlineLayoutRuntime: LayoutFactory,
    val inlineLayoutEpoch: LayoutCacheKey,
)
