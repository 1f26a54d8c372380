/*
 * Pixel box shared by text and widget items for measuring and placement.
 */
package app.markdown.compose

internal sealed interface InlinePaintItem {
    val x: Int
    val y: Int
    val width: Int
    val height: Int
}
