package app.tormerio

import code.CodeTheme
import directive.DirectiveRegistry
import markdown.renderer.MarkdownConfig
import markdown.renderer.MarkdownTheme
import math.MathRenderer

/**
 * Creates a [LayoutCacheKey] from the given dependencies.
 */
fun create(
    theme: MarkdownTheme,
    codeTheme: CodeTheme?,
    directiveRegistry: DirectiveRegistry,
    config: MarkdownConfig?,
    onLinkClick: ((String) -> Unit)?,
    onLinkLongClick: ((String) -> Unit)?,
    density: bl.c,
    renderTheme: be.V,
    mathRenderer: MathRenderer,
): LayoutCacheKey {
    // Every dependency becomes a key field. Changing any of them gives an unequal key and a fresh
    // layout. Density values are stored as exact float bits.
    return LayoutCacheKey(
        outerBounds = Bounds.from(theme),
        innerBounds = Bounds.from(codeTheme),
        textStyle = StateHolder.from(directiveRegistry),
        contentBounds = Bounds.from(config),
        widthBits = density.c().toBits(),
        heightBits = density.d().toBits(),
        onLinkClick = StateHolder.from(renderTheme),
        onAltTextChange = StateHolder.from(mathRenderer),
        onFocusChange = StateHolder.from(onLinkClick),
        onSelectionChange = StateHolder.from(onLinkLongClick),
    )
}
