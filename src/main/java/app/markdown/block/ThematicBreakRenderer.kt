/*
 * Draws a markdown thematic break as a full-width horizontal divider, with thickness and color
 * read from the markdown theme supplied to the current composition.
 */
package app.markdown.block

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import markdown.renderer.LocalMarkdownTheme as defaultTheme

@Composable
fun ThematicBreakRenderer(modifier: Modifier = Modifier) {
    val theme = defaultTheme.current
    HorizontalDivider(
        modifier = modifier.fillMaxWidth(),
        thickness = theme.dividerThickness,
        color = theme.dividerColor
    )
}
