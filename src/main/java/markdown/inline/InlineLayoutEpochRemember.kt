/*
 * Gives callers a layout cache key that stays the same across recompositions until one of the
 * rendering inputs changes, at which point a fresh key is built from all of them.
 */
package markdown.inline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.tormerio.LayoutCacheKey
import directive.DirectiveRegistry
import highlight.CodeTheme
import math.MathRenderer
import markdown.renderer.MarkdownConfig
import markdown.renderer.MarkdownTheme

/**
 * Remembers the inline layout epoch, recreating it when any rendering input or the density changes.
 */
@Composable
fun rememberInlineLayoutEpoch(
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
    // Density is keyed by its density and fontScale values rather than by the object, so a new
    // Density with equal values keeps the key. Callbacks and other objects are compared by equals,
    // so a callback that is a new instance on recomposition produces a new key.
    return remember(
        theme,
        codeTheme,
        directiveRegistry,
        config,
        onLinkClick,
        onFootnoteClick,
        density.density,
        density.fontScale,
        textMeasurer,
        mathRenderer,
    ) {
        // The key is built only on the first composition or after a key change. config may be
        // null, as InlineLayoutBlockText passes it.
        app.tormerio.LayoutCacheKeyFactory.create(
            theme = theme,
            codeTheme = codeTheme,
            directiveRegistry = directiveRegistry,
            config = config,
            onLinkClick = onLinkClick,
            onFootnoteClick = onFootnoteClick,
            density = density,
            textMeasurer = textMeasurer,
            mathRenderer = mathRenderer,
        )
    }
}
