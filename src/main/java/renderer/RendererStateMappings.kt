/*
 * Reduces facade state to the compile environment: a dark-mode flag, heading numbering, the
 * streaming flag and the directive registry.
 */
package renderer

import androidx.compose.ui.graphics.luminance
import app.diagram.render.RenderCompileEnvironment
import app.diagram.render.RenderConfigSnapshot
import app.diagram.render.RenderThemeSnapshot
import markdown.renderer.MarkdownTheme

/**
 * Called by RendererFacade.compile and again for every layout environment, so for one state both
 * steps receive the same derived values.
 */
fun buildCompileEnvironment(
    state: RendererFacadeState,
): RenderCompileEnvironment =
    RenderCompileEnvironment(
        theme = RenderThemeSnapshot(
            darkMode = isDarkBackground(state.theme),
        ),
        config = RenderConfigSnapshot(
            enableHeadingNumbering = state.config.enableHeadingNumbering,
            streaming = state.isStreaming,
        ),
        directiveRegistry = state.directiveRegistry,
    )

/**
 * Dark mode is inferred from the code block background, with no separate theme flag. Luminance
 * below 0.5 counts as dark, so black (0.0) is dark and white (1.0) is light, and exactly 0.5 also
 * counts as light.
 */
private fun isDarkBackground(theme: MarkdownTheme): Boolean = theme.codeBlockBackground.luminance() < 0.5f
