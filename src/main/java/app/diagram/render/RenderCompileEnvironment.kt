package app.diagram.render

import directive.DirectiveRegistry

/** Compile-time inputs for describing a parsed markdown tree as render intent. */
data class RenderCompileEnvironment(
    private val theme: RenderThemeSnapshot = RenderThemeSnapshot(),
    val config: RenderConfigSnapshot = RenderConfigSnapshot(),
    val directiveRegistry: DirectiveRegistry = DirectiveRegistry.default(),
)
