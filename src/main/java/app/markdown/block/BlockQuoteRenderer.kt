/*
 * Wraps any composable content in a block-quote frame: a vertical line drawn behind the content
 * down its left edge, with the content inset past it. The object's entry point ignores the block
 * model and passes only the modifier and content to the private container, which reads colour,
 * width and padding from the theme in scope.
 */
package app.markdown.block

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import doc.model.BlockQuoteBlockModel
import markdown.renderer.LocalMarkdownTheme

internal object BlockQuoteRenderer {
    /**
     * Block quote container composable
     *
     * Renders content with a left border and indentation.
     */
    @Composable
    fun renderBlockQuote(
        block: BlockQuoteBlockModel,
        modifier: Modifier = Modifier,
        content: @Composable () -> Unit
    ) {
        RenderBlockQuoteContainer(modifier, content)
    }
}

@Composable
private fun RenderBlockQuoteContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val theme = LocalMarkdownTheme.current
    val borderColor = theme.blockQuoteBorderColor
    val borderWidth = theme.blockQuoteBorderWidth
    val blockQuotePadding = theme.blockQuotePadding

    // Remembered so the draw lambda is only recreated when the border width or color changes
    val drawBorder: DrawScope.() -> Unit = remember(borderWidth, borderColor) {
        {
            // The line is centred half a stroke in from the left, so a 4px stroke spans x 0 to 4
            // instead of straddling the left edge.
            val strokeWidth = borderWidth.toPx()
            drawLine(
                color = borderColor,
                start = Offset(strokeWidth / 2, 0f),
                end = Offset(strokeWidth / 2, size.height),
                strokeWidth = strokeWidth
            )
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind(drawBorder)
            .padding(start = blockQuotePadding + borderWidth)
    ) {
        content()
    }
}
