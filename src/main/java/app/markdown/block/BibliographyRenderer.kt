/*
 * Draws a bibliography as a rounded, tinted card: a bold "References" title, then one row per
 * entry with its bracketed key in the link colour beside the entry text. The layout-model entry
 * point only unwraps its block and passes it, with the modifier, to the definition-model renderer,
 * so both produce the same output.
 */
package app.markdown.block

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.layout2.BibliographyBlockModel
import doc.model.BibliographyDefinitionBlockModel
import markdown.renderer.LocalMarkdownTheme
import ui.dimens.DimensionTokens

@Composable
fun RenderBibliographyBlockModel(
    model: BibliographyDefinitionBlockModel,
    modifier: Modifier = Modifier
) {
    val theme = LocalMarkdownTheme.current
    // An empty entry list emits nothing at all, not even the title or the card background.
    if (model.entries.isEmpty()) return

    // Takes the fourth heading style only when the theme has at least four; a theme with three
    // falls back to the body style, which the title then bolds.
    val headingStyle = if (3 < theme.headingStyles.size) theme.headingStyles[3] else theme.bodyStyle
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(theme.codeBlockBackground)
            .padding(DimensionTokens.bibliographyPadding)
    ) {
        Text(
            text = "References",
            style = headingStyle.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.padding(bottom = DimensionTokens.titleSpacing)
        )
        
        // Rows follow list order, and duplicate keys are not merged, so each gets its own row.
        for (entry in model.entries) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = DimensionTokens.bibliographyEntryPaddingVertical)
            ) {
                Text(
                    text = "[${entry.key}] ",
                    style = theme.bodyStyle.copy(
                        color = theme.linkColor,
                        fontWeight = FontWeight.SemiBold
                    )
                )
                Text(
                    text = entry.content,
                    style = theme.bodyStyle
                )
            }
        }
    }
}

@Composable
fun RenderBibliographyLayoutBlockModel(
    model: BibliographyBlockModel,
    modifier: Modifier = Modifier
) {
    RenderBibliographyBlockModel(model.block, modifier)
}
