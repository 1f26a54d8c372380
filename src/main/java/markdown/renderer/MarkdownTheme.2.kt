package markdown.renderer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import aA.o_2
import bf.u
import cT.g

/**
 * Dark and light color schemes.
 */
fun darkColorScheme(): g {
    return g.a.a(Color(0xFF1F2328), o_2.a.l())
}

/**
 * This takes the same second argument as darkColorScheme() and differs only in the color and the
 * g.a.b call.
 */
fun lightColorScheme(): g {
    return g.a.b(Color(0xFFE6EDF3), o_2.a.l())
}

/**
 * Heading styles for h1-h6 with decreasing visual hierarchy.
 * Sizes: h1 32sp → h6 14sp.
 */
fun headingStyles(): List<TextStyle> = listOf(
    // h1: largest
    TextStyle(
        fontSize = 32.sp,
        fontWeight = u.a.i(),
        lineHeight = 40.sp,
    ),
    // h2
    TextStyle(
        fontSize = 24.sp,
        fontWeight = u.a.i(),
        lineHeight = 32.sp,
    ),
    // h3
    TextStyle(
        fontSize = 20.sp,
        fontWeight = u.a.h(),
        lineHeight = 28.sp,
    ),
    // h4
    TextStyle(
        fontSize = 16.sp,
        fontWeight = u.a.h(),
        lineHeight = 24.sp,
    ),
    // h5
    TextStyle(
        fontSize = 14.sp,
        fontWeight = u.a.h(),
        lineHeight = 20.sp,
    ),
    // h6: smallest
    TextStyle(
        fontSize = 14.sp,
        fontWeight = u.a.g(),
        lineHeight = 20.sp,
    ),
)

/**
 * Heading styles for h1-h6 with one shared text color.
 */
fun lightHeadingStyles(): List<TextStyle> {
    // One color is applied to all six levels. headingStyles() leaves color unset, so its text
    // takes the surrounding color instead. Sizes, weights and line heights here must be kept in
    // step with headingStyles() by hand.
    val color = Color(0xFFE6EDF3)
    // The position in the list is the level: index 0 is h1 and index 5 is h6, so h3 sits at index
    // 2.
    return listOf(
        TextStyle(
            fontSize = 32.sp,
            fontWeight = u.a.i(),
            lineHeight = 40.sp,
            color = color,
        ),
        TextStyle(
            fontSize = 24.sp,
            fontWeight = u.a.i(),
            lineHeight = 32.sp,
            color = color,
        ),
        TextStyle(
            fontSize = 20.sp,
            fontWeight = u.a.h(),
            lineHeight = 28.sp,
            color = color,
        ),
        TextStyle(
            fontSize = 16.sp,
            fontWeight = u.a.h(),
            lineHeight = 24.sp,
            color = color,
        ),
        TextStyle(
            fontSize = 14.sp,
            fontWeight = u.a.h(),
            lineHeight = 20.sp,
            color = color,
        ),
        TextStyle(
            fontSize = 14.sp,
            fontWeight = u.a.g(),
            lineHeight = 20.sp,
            color = color,
        ),
    )
}

/**
 * Alert (admonition) styles for NOTE, TIP, IMPORTANT, WARNING, CAUTION.
 */
fun darkAlertStyles(): Map<String, AdmonitionStyle> = mapOf(
    "NOTE" to AdmonitionStyle(
        backgroundColor = Color(0xFF0969DA),
        textColor = Color(0xFFDDF4FF),
        iconText = "\u2139\uFE0F",
        borderColor = Color(0xFF0969DA),
    ),
    "TIP" to AdmonitionStyle(
        backgroundColor = Color(0xFF1A7F37),
        textColor = Color(0xFFDCFFE4),
        iconText = "\uD83D\uDCA1",
        borderColor = Color(0xFF1A7F37),
    ),
    "IMPORTANT" to AdmonitionStyle(
        backgroundColor = Color(0xFF8250DF),
        textColor = Color(0xFFFBEFFF),
        iconText = "\u2757",
        borderColor = Color(0xFF8250DF),
    ),
    "WARNING" to AdmonitionStyle(
        backgroundColor = Color(0xFFBF8700),
        textColor = Color(0xFFFFF8C5),
        iconText = "\u26A0\uFE0F",
        borderColor = Color(0xFFBF8700),
    ),
    "CAUTION" to AdmonitionStyle(
        backgroundColor = Color(0xFFCF222E),
        textColor = Color(0xFFFFEBE9),
        iconText = "\uD83D\uDD34",
        borderColor = Color(0xFFCF222E),
    ),
)

/**
 * This map has the same five uppercase keys as darkAlertStyles(), so a type never drops out when
 * the scheme changes. Map lookup is case-sensitive, so "note" or an unknown type gets null.
 * Background and border use one color per type, and the icons match the dark set.
 */
fun lightAlertStyles(): Map<String, AdmonitionStyle> = mapOf(
    "NOTE" to AdmonitionStyle(
        backgroundColor = Color(0xFF4493F8),
        textColor = Color(0xFF0D1D30),
        iconText = "\u2139\uFE0F",
        borderColor = Color(0xFF4493F8),
    ),
    "TIP" to AdmonitionStyle(
        backgroundColor = Color(0xFF3FB950),
        textColor = Color(0xFF0D2818),
        iconText = "\uD83D\uDCA1",
        borderColor = Color(0xFF3FB950),
    ),
    "IMPORTANT" to AdmonitionStyle(
        backgroundColor = Color(0xFFAB7DF8),
        textColor = Color(0xFF1B1030),
        iconText = "\u2757",
        borderColor = Color(0xFFAB7DF8),
    ),
    "WARNING" to AdmonitionStyle(
        backgroundColor = Color(0xFFD29922),
        textColor = Color(0xFF2A1F00),
        iconText = "\u26A0\uFE0F",
        borderColor = Color(0xFFD29922),
    ),
    "CAUTION" to AdmonitionStyle(
        backgroundColor = Color(0xFFF85149),
        textColor = Color(0xFF300C0C),
        iconText = "\uD83D\uDD34",
        borderColor = Color(0xFFF85149),
    ),
)

/**
 * CompositionLocal for providing [MarkdownTheme] to the Markdown renderer.
 */
val LocalMarkdownTheme = compositionLocalOf { MarkdownTheme() }

/**
 * Wrap content that uses the Markdown renderer in a [MarkdownTheme] context.
 *
 * @param theme the [MarkdownTheme] to provide (defaults to a default [MarkdownTheme])
 * @param content composable content that may use [Markdown]
 */
@Composable
fun ProvideMarkdownTheme(
    theme: MarkdownTheme = MarkdownTheme(),
    content: @Composable () -> Unit
) {
    // Descendants that read LocalMarkdownTheme get this theme. Outside any provider, the
    // compositionLocalOf default builds a fresh MarkdownTheme() instead. Because this is
    // compositionLocalOf, swapping the theme recomposes only the readers.
    CompositionLocalProvider(LocalMarkdownTheme provides theme) {
        content()
    }
}
