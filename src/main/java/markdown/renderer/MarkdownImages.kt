/*
 * Renders markdown images with Coil's AsyncImage, sized from the image's optional width and height
 * in dp. LocalMarkdownImage lets a caller provide its own image composable and defaults to null.
 * DefaultMarkdownImage wraps the image in a centered Box with vertical padding. The same size rule
 * from resolveSizeModifier is applied to both the Box and the image inside it.
 */
package markdown.renderer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter

val LocalMarkdownImage =
    compositionLocalOf<(@Composable (MarkdownImageData, Modifier) -> Unit)?> { null }

/**
 * Default image renderer using Coil.
 */
@Composable
fun DefaultMarkdownImage(
    data: MarkdownImageData,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier gets the size rule here, and the inner AsyncImage gets it again on a
    // fresh Modifier.
    val sizeModifier = modifier.resolveSizeModifier(data.width, data.height)
    Box(
        modifier = sizeModifier.padding(vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Empty alt text falls back to the title, which may itself be null.
        val imgAlt = data.altText.ifEmpty { data.title }
        // With both dimensions given, the image is stretched to its sized bounds. Otherwise it
        // keeps its aspect ratio.
        val scale = if (data.width != null && data.height != null) {
            ContentScale.FillBounds
        } else {
            ContentScale.Fit
        }
        AsyncImage(
            model = data.url,
            contentDescription = imgAlt,
            modifier = Modifier.resolveSizeModifier(data.width, data.height),
            // Every painter state is passed through unchanged.
            transform = remember {
                { state: AsyncImagePainter.State ->
                    when (state) {
                        is AsyncImagePainter.State.Loading -> state
                        is AsyncImagePainter.State.Error -> state
                        is AsyncImagePainter.State.Success -> state
                        is AsyncImagePainter.State.Empty -> state
                    }
                }
            },
            onState = remember { { _: AsyncImagePainter.State -> } },
            contentScale = scale,
        )
    }
}

/**
 * Both dimensions fix the exact size; for example, 200 and 100 give 200.dp by 100.dp. A single
 * dimension only caps that axis. Neither fills the available width.
 */
internal fun Modifier.resolveSizeModifier(width: Int?, height: Int?): Modifier {
    return when {
        width != null && height != null -> this.size(width.dp, height.dp)
        width != null -> this.widthIn(max = width.dp)
        height != null -> this.heightIn(max = height.dp)
        else -> this.fillMaxWidth()
    }
}
