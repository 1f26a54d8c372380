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
import markdown.renderer.getDefaultTheme
import ui.dimens.DimensionTokens

/**
 * Renders figure blocks.
 *
 * Delegates the image rendering to the [LocalMarkdownImage] contract
 * (falls back to [DefaultMarkdownImage] when unset) and shows the caption below.
 */
@Composable
fun RenderFigureBlockModel(
    model: FigureBlockModel,
    modifier: Modifier = Modifier
) {
    val theme = getDefaultTheme().current
    val imageSlot = LocalMarkdownImage.current

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The caption fills both alt text and title, so an empty caption leaves the image with
        // empty alt text.
        val imageData = MarkdownImageData(
            url = model.getImageUrl(),
            altText = model.getCaption(),
            title = model.getCaption(),
            width = model.getImageWidth(),
            height = model.getImageHeight(),
            attributes = model.getAttributes()
        )

        if (imageSlot != null) {
            // A bare Modifier is passed, so the caller's modifier applies to the whole Column and
            // never to the image itself.
            imageSlot.invoke(imageData, Modifier)
        } else {
            DefaultMarkdownImage(imageData)
        }

        // Caption
        if (model.getCaption().isNotEmpty()) {
            // The caption is 0.875 times the body size (16sp body gives 14sp) and borrows the
            // block-quote text color.
            BasicText(
                text = model.getCaption(),
                modifier = Modifier.padding(
                    start = DimensionTokens.size4C,
                    top = DimensionTokens.size16D,
                    end = DimensionTokens.size4C
                ),
                style = theme.getBodyStyle().copy(
                    color = theme.getBlockQuoteTextColor(),
                    fontSize = theme.getBodyStyle().fontSize * 0.875f,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center
                )
            )
        }
    }
}

@Composable
fun RenderFigureLayoutBlockModel(
    model: LayoutFigureBlockModel,
    modifier: Modifier = Modifier
) {
    // The layout wrapper only unwraps its block, so both entry points draw the same figure.
    RenderFigureBlockModel(model.getBlock(), modifier)
}
