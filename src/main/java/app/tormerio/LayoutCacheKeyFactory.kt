/*
 * Turns the live theme, config, registry, measurer, renderer and callback objects into a
 * LayoutCacheKey. Each object is wrapped in Bounds or IdentityKey, and density is reduced to float
 * bits.
 */
package app.tormerio

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import highlight.CodeTheme
import directive.DirectiveRegistry
import markdown.renderer.MarkdownConfig
import markdown.renderer.MarkdownTheme
import math.MathRenderer

object LayoutCacheKeyFactory {
/**
 * Creates a [LayoutCacheKey] from the given dependencies.
 */
fun create(
    theme: MarkdownTheme,
    codeTheme: CodeTheme?,
    directiveRegistry: DirectiveRegistry,
    config: MarkdownConfig?,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    density: Density,
    textMeasurer: TextMeasurer,
    mathRenderer: MathRenderer,
): LayoutCacheKey {
    // toBits keeps the exact bit pattern, so density 2.0f and 2.0000002f give different keys, and
    // so do 0.0f and -0.0f even though they compare equal as floats.
    return LayoutCacheKey(
        theme = Bounds.from(theme),
        codeTheme = Bounds.from(codeTheme),
        directiveRegistry = IdentityKey.from(directiveRegistry),
        config = Bounds.from(config),
        densityBits = density.density.toBits(),
        fontScaleBits = density.fontScale.toBits(),
        textMeasurer = IdentityKey.from(textMeasurer),
        mathRenderer = IdentityKey.from(mathRenderer),
        onLinkClick = IdentityKey.from(onLinkClick),
        onFootnoteClick = IdentityKey.from(onFootnoteClick),
    )
}
}
