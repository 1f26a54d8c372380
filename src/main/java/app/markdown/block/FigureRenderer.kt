/*
 * Draws a figure as an image stacked above an optional caption, inside a full-width column that
 * centers its children horizontally. The layout variant unwraps its model and sends the inner
 * figure block down the same path, so both entry points give identical output. Image drawing goes
 * through a composition-local slot, while caption styling comes from the current markdown theme.
 */
package app.markdown.block

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import doc.model.FigureBlockModel
import app.layout2.LayoutFigureBlockModel
import markdown.renderer.DefaultMarkdownImage
import markdown.renderer.LocalMarkdownImage
import markdown.renderer.MarkdownImageData
import markdown.renderer.LocalMarkdownTheme
import ui.dimens.DimensionTokens

internal object FigureRenderer {
    /**
     * Renders figure blocks.
     *
     * Delegates the image rendering to the [LocalMarkdownImage] contract
     * (falls back to [DefaultMarkdownImage] when unset) and shows the caption below.
     */
    @Composable
    fun renderFigureBlockModel(
        block: FigureBlockModel,
        modifier: Modifier = Modifier
    ) {
        val theme = LocalMarkdownTheme.current
        val imageSlot = LocalMarkdownImage.current

        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The caption is used as both the alt text and the title, so the image slot gets the
            // same text for each; URL, width, height and attributes pass through unchanged.
            val imageData = MarkdownImageData(
                url = block.imageUrl,
                altText = block.caption,
                title = block.caption,
                width = block.imageWidth,
                height = block.imageHeight,
                attributes = block.attributes
            )

            if (imageSlot != null) {
                // A fresh Modifier is passed here, so the caller's modifier shapes only the column
                // and never reaches the image.
                imageSlot.invoke(imageData, Modifier)
            } else {
                DefaultMarkdownImage(imageData)
            }

            // Caption
            if (block.caption.isNotEmpty()) {
                // The caption's font size is 0.875 times the body size, so a 16sp body gives a
                // 14sp caption, and the horizontal padding keeps wrapped lines inset from the
                // column edges.
                BasicText(
                    text = block.caption,
                    modifier = Modifier.padding(
                        start = DimensionTokens.figureCaptionPaddingHorizontal,
                        top = DimensionTokens.figureCaptionPaddingTop,
                        end = DimensionTokens.figureCaptionPaddingHorizontal
                    ),
                    style = theme.bodyStyle.copy(
                        color = theme.blockQuoteTextColor,
                        fontSize = theme.bodyStyle.fontSize * 0.875f,
                        fontStyle = FontStyle.Italic,
                        textAlign = TextAlign.Center
                    )
                )
            }
        }
    }

    @Composable
    fun renderFigureLayoutBlockModel(
        block: LayoutFigureBlockModel,
        modifier: Modifier = Modifier
    ) {
        // Forwards the wrapped figure model and the caller's modifier unchanged.
        renderFigureBlockModel(block.block, modifier)
    }
}
