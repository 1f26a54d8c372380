package app.tormerio

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import highlight.CodeTheme
import directive.DirectiveRegistry
import markdown.renderer.MarkdownConfig
import markdown.renderer.MarkdownTheme
import math.MathRenderer

object LayoutStateFactory {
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
    renderTheme: TextMeasurer,
    mathRenderer: MathRenderer,
): LayoutCacheKey {
    // Every dependency becomes a key field. Changing any of them gives an unequal key and a fresh
    // layout. Density values are stored as exact float bits.
    return LayoutCacheKey(
        outerBounds = Bounds.from(theme),
        innerBounds = Bounds.from(codeTheme),
        textStyle = StateHolder.from(directiveRegistry),
        contentBounds = Bounds.from(config),
        widthBits = density.density.toBits(),
        heightBits = density.fontScale.toBits(),
        onLinkClick = StateHolder.from(renderTheme),
        onAltTextChange = StateHolder.from(mathRenderer),
        onFocusChange = StateHolder.from(onLinkClick),
        onSelectionChange = StateHolder.from(onFootnoteClick),
    )
}
}
