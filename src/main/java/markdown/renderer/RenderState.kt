/*
 * The display states a diagram block can be in.
 */
package markdown.renderer

internal enum class RenderState {
    Pending,
    Diagram,
    Fallback,
}
