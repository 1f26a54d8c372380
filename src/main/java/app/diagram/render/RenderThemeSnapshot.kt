/*
 * Immutable value carrying one theme flag, dark mode, which defaults to off.
 */
package app.diagram.render

data class RenderThemeSnapshot(
    val darkMode: Boolean = false,
)
