package app.diagram.render

/** Compile-affecting settings. */
data class RenderConfigSnapshot(
    val enableHeadingNumbering: Boolean = false,
    private val streaming: Boolean = false,
)
