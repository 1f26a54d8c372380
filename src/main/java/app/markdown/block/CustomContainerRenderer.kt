/*
 * Renders a custom container block as a rounded, tinted box with a left accent line, an optional
 * icon-and-title row, and the caller's content below it. renderBlockModel passes the model's type
 * and title to the private container, which looks up a theme style by the upper-cased type and
 * falls back to fixed colors and icon when none matches. The caller's content lambda runs once,
 * inside a top-padded column when the model has children and a title row is shown.
 */
package app.markdown.block

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import doc.model.CustomContainerBlockModel
import markdown.renderer.LocalMarkdownTheme
import ui.dimens.DimensionTokens

internal object CustomContainerRenderer {
    /**
     * Render a custom container block model.
     */
    @Composable
    fun renderBlockModel(
        model: CustomContainerBlockModel,
        modifier: Modifier = Modifier,
        content: @Composable () -> Unit
    ) {
        RenderCustomContainerContainer(
            type = model.type,
            title = model.title,
            modifier = modifier
        ) {
            // A title row appears exactly when title or type is non-empty, so this test mirrors
            // it. The extra top padding separates content from that row only then, and is also
            // skipped when there are no children.
            if (model.children.isNotEmpty() && (model.title.isNotEmpty() || model.type.isNotEmpty())) {
                Column(
                    modifier = Modifier.padding(top = DimensionTokens.size12A),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    content()
                }
            } else {
                // Just render the content
                content()
            }
        }
    }
}

@Composable
private fun RenderCustomContainerContainer(
    type: String,
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Style keys are matched upper-cased, so "note" and "Note" both look up "NOTE".
    val theme = LocalMarkdownTheme.current

    // Determine admonition type and get corresponding style
    val style = theme.admonitionStyles[type.uppercase()]

    // An unknown type gives a null style, so all four values below use these defaults.
    val borderColor = style?.borderColor ?: Color(0xFF8B949E)
    val backgroundColor = style?.backgroundColor ?: Color(0xFFF6F8FA)
    val iconText = style?.iconText ?: "\uD83D\uDCE6"
    val titleColor = style?.titleColor ?: Color(0xFF1F2328)

    // Draws the accent line along the left edge of the container
    val drawLeftBorder: DrawScope.() -> Unit = remember(borderColor) {
        {
            // The 4dp stroke is centred on x = 0, and the earlier clip cuts off the half outside
            // the box. The remember key rebuilds this lambda only when the colour changes.
            drawLine(
                color = borderColor,
                start = Offset(0f, 0f),
                end = Offset(0f, size.height),
                strokeWidth = 4.dp.toPx()
            )
        }
    }

    // Clip comes before background and border so both get rounded corners. Padding comes last so
    // it insets only the content, not the drawn layers.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundColor)
            .drawBehind(drawLeftBorder)
            .padding(
                start = DimensionTokens.containerPaddingStart,
                top = DimensionTokens.containerPaddingVertical,
                end = DimensionTokens.containerPaddingEnd,
                bottom = DimensionTokens.containerPaddingVertical
            )
    ) {
        // Title
        val displayTitle = title.ifEmpty {
            // Format type as title if title is empty
            type.replaceFirstChar {
                // Only the first character changes: "warning" becomes "Warning", while "TIP" stays
                // "TIP".
                if (it.isLowerCase()) it.titlecase() else it.toString()
            }
        }

        // When title and type are both empty, neither icon nor title is drawn.
        if (displayTitle.isNotEmpty()) {
            Row {
                Text(
                    text = iconText,
                    modifier = Modifier.padding(end = 8.dp)
                )
                Text(
                    text = displayTitle,
                    style = theme.bodyStyle.copy(
                        color = titleColor,
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }
        }

        // Content follows the title row in the same column.
        content()
    }
}
