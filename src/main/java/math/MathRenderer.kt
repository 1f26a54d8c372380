/*
 * Typesets LaTeX formulas into Compose bitmaps through jlatexmath and AWT. MathRenderer paints the
 * parsed formula into an ARGB image at the density-scaled font size and returns it with its pixel
 * size and baseline. Results, including null for formulas that fail, are kept in a bounded
 * per-instance cache keyed by text and options. MathRendererContent draws the bitmap, or the raw
 * LaTeX as text when parsing fails.
 */
package math

import androidx.compose.foundation.Image
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.size
import latex.LatexTheme
import org.scilab.forge.jlatexmath.TeXConstants
import org.scilab.forge.jlatexmath.TeXFormula
import java.awt.image.BufferedImage

/** Size and colours of a formula. */
data class MathOptions(
    val fontSize: TextUnit = 16.sp,
    val latexTheme: LatexTheme = LatexTheme(),
)

/** A typeset formula: its bitmap and its size and baseline in px. */
class MathResult(
    val bitmap: ImageBitmap,
    val width: Float,
    val height: Float,
    val baseline: Float,
) {
    @Composable
    fun content(contentDescription: String) {
        val density = LocalDensity.current
        Image(
            bitmap = bitmap,
            contentDescription = contentDescription,
            modifier = Modifier.size(with(density) { width.toDp() }, with(density) { height.toDp() }),
        )
    }
}

/**
 * Typesets LaTeX with jlatexmath; [render] returns null when the LaTeX does not parse.
 */
class MathRenderer(private val density: Density = Density(1f)) {
    /**
     * An access-ordered LinkedHashMap acting as an LRU cache. Lookups move entries to the end, and
     * once there are more than 256 entries the least recently used one is dropped on insert.
     */
    private val cache = object : LinkedHashMap<Pair<String, MathOptions>, MathResult?>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<String, MathOptions>, MathResult?>): Boolean =
            size > 256
    }

    /**
     * Synchronized because an access-ordered map changes its order even on reads.
     */
    @Synchronized
    fun render(latex: String, options: MathOptions): MathResult? {
        val key = latex to options
        // Uses containsKey rather than a null check, since a failed parse is cached as null and
        // must not be retried.
        if (cache.containsKey(key)) return cache[key]
        return typeset(latex, options).also { cache[key] = it }
    }

    private fun typeset(latex: String, options: MathOptions): MathResult? {
        val sizePx = with(density) { options.fontSize.toPx() }
        val icon = try {
            TeXFormula(latex).createTeXIcon(TeXConstants.STYLE_TEXT, sizePx)
        } catch (e: Exception) {
            // Any exception while parsing or laying out the formula yields null, which render then
            // caches.
            return null
        }
        icon.setForeground(java.awt.Color(options.latexTheme.color.toArgb(), true))
        // Sizes are kept to at least one pixel each way, because BufferedImage rejects a zero
        // width or height.
        val width = icon.iconWidth.coerceAtLeast(1)
        val height = icon.iconHeight.coerceAtLeast(1)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        try {
            graphics.color = java.awt.Color(options.latexTheme.backgroundColor.toArgb(), true)
            graphics.fillRect(0, 0, width, height)
            icon.paintIcon(null, graphics, 0, 0)
        } finally {
            graphics.dispose()
        }
        // The baseline is measured from the top as height minus the icon's depth below the
        // baseline, so height 30 and depth 8 give 22.
        return MathResult(
            bitmap = image.toComposeImageBitmap(),
            width = width.toFloat(),
            height = height.toFloat(),
            baseline = height - icon.iconDepth.toFloat(),
        )
    }
}

@Composable
fun rememberMathRenderer(options: MathOptions? = null): MathRenderer {
    val density = LocalDensity.current
    // A new renderer with an empty cache is created whenever density or options change; options
    // act only as a key here.
    return remember(density, options) { MathRenderer(density) }
}

/** Draws the formula, or its LaTeX source as text when it does not parse. */
@Composable
fun MathRendererContent(latex: String, modifier: Modifier = Modifier, options: MathOptions = MathOptions()) {
    val result = rememberMathRenderer(options).render(latex, options)
    if (result != null) {
        Image(bitmap = result.bitmap, contentDescription = latex, modifier = modifier)
    } else {
        BasicText(text = latex, modifier = modifier, style = TextStyle(color = options.latexTheme.color, fontSize = options.fontSize))
    }
}
