/*
 * Holds the border, background and title colors plus icon text for an admonition block.
 */
package markdown.renderer

import androidx.compose.ui.graphics.Color

data class AdmonitionStyle(
    val borderColor: Color,
    val backgroundColor: Color,
    val iconText: String,
    val titleColor: Color,
)
