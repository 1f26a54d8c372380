package layout

import markdown.renderer.MarkdownTheme
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * These pixel values are computed once when the file's properties are first initialised, and the
 * getters below return the same values on every call.
 */
private val SMALL = 16.dp.value
private val MEDIUM = 20.dp.value
private val LARGE = 24.dp.value

/** 16dp spacing. */
val small: Float get() = SMALL
/** 20dp spacing. */
val medium: Float get() = MEDIUM
/** 24dp spacing. */
val large: Float get() = LARGE

/**
 * Picks the medium spacing when [isMedium] is set, else the large one when [isLarge] is set, else the small one.
 */
fun spacingFor(isMedium: Boolean, isLarge: Boolean): Float {
    // isMedium is checked before isLarge, so when both flags are true the result is the 20dp
    // spacing.
    return when {
        isMedium -> MEDIUM
        isLarge -> LARGE
        else -> SMALL
    }
}

/**
 * Returns the theme's list indent plus the chosen spacing, both converted to pixels.
 */
fun widthWithSpacing(
    density: Density,
    theme: MarkdownTheme,
    isMedium: Boolean,
    isLarge: Boolean
): Float {
    val baseIndent = with(density) { theme.listIndent.toPx() }
    val spacing = with(density) { spacingFor(isMedium, isLarge).dp.toPx() }
    return baseIndent + spacing
}
