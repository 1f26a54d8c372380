/*
 * Defines the styling values a Markdown renderer reads and passes them down a Compose tree.
 * MarkdownTheme holds each color, size and text style, and some of its constructor defaults come
 * from top-level builders for headings, LaTeX colors and admonition styles. The companion's
 * light() swaps many of those defaults for a second palette built from lightHeadingStyles(),
 * darkLatexTheme() and darkAdmonitionStyles(). auto() picks between light() and empty() from a
 * flag that defaults to the system dark-mode setting. ProvideMarkdownTheme places a chosen theme
 * in LocalMarkdownTheme so composables inside its content can read it, and readers outside any
 * provider get a new default MarkdownTheme.
 */
package markdown.renderer

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import diagram.DiagramTheme
import latex.LatexTheme

/**
 * As a data class, two themes with the same values compare equal, and copy(...) can change single
 * fields; for example, MarkdownTheme().copy(linkColor = Color.Red) keeps every other default.
 * Default expressions run on each construction, so every MarkdownTheme() call builds new heading
 * lists, a new admonition map and a DiagramTheme from DiagramTheme.defaultTheme(). Text sizes use
 * sp and layout sizes use dp, while mathFontSize is a plain Float with no unit attached.
 */
data class MarkdownTheme(
    val headingStyles: List<TextStyle> = defaultHeadingStyles(),
    val bodyStyle: TextStyle = TextStyle(
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    val inlineCodeStyle: SpanStyle = SpanStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 14.sp,
    ),
    val inlineCodeBackground: Color = Color(0xFFEFF1F3),
    val codeBlockStyle: TextStyle = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    val codeBlockBackground: Color = Color(0xFFF6F8FA),
    val codeBlockCornerRadius: Dp = 8.dp,
    val codeBlockPadding: Dp = 12.dp,
    val blockQuoteBorderColor: Color = Color(0xFFD0D7DE),
    val blockQuoteBorderWidth: Dp = 4.dp,
    val blockQuotePadding: Dp = 12.dp,
    val blockQuoteTextColor: Color = Color(0xFF656D76),
    val dividerColor: Color = Color(0xFFD0D7DE),
    val dividerThickness: Dp = 1.dp,
    val linkColor: Color = Color(0xFF0969DA),
    val blockSpacing: Dp = 12.dp,
    val listIndent: Dp = 24.dp,
    val listBulletColor: Color = Color(0xFF1F2328),
    val tableBorderColor: Color = Color(0xFFD0D7DE),
    val tableHeaderBackground: Color = Color(0xFFF6F8FA),
    val tableCellPadding: Dp = 8.dp,
    val strikethroughStyle: SpanStyle = SpanStyle(textDecoration = TextDecoration.LineThrough),
    val highlightColor: Color = Color(0xFFFFF3B0),
    val taskCheckedColor: Color = Color(0xFF1A7F37),
    val taskUncheckedColor: Color = Color(0xFFD0D7DE),
    val mathFontSize: Float = 16f,
    val mathBlockBackground: Color = Color(0xFFF6F8FA),
    val latexTheme: LatexTheme = defaultLatexTheme(),
    // Admonitions
    val admonitionStyles: Map<String, AdmonitionStyle> = defaultAdmonitionStyles(),
    // Footnotes
    val footnoteStyle: SpanStyle = SpanStyle(fontSize = 12.sp),
    // Superscript / Subscript
    val superscriptStyle: SpanStyle = SpanStyle(fontSize = 12.sp),
    val subscriptStyle: SpanStyle = SpanStyle(fontSize = 12.sp),
    // Inserted text
    val insertedTextStyle: SpanStyle = SpanStyle(textDecoration = TextDecoration.Underline),
    // Keyboard
    val kbdStyle: SpanStyle = SpanStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    ),
    val kbdBackground: Color = Color(0xFFEFF1F3),
    // Abbreviation
    val abbreviationStyle: SpanStyle = SpanStyle(textDecoration = TextDecoration.Underline),
    // Code block title
    val codeBlockTitleBackground: Color = Color(0xFFEBEDF0),
    val codeBlockTitleStyle: TextStyle = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    ),
    // Spoiler
    val spoilerColor: Color = Color(0xFF3A3A3A),
    // Diagrams
    val diagramTheme: DiagramTheme = DiagramTheme.defaultTheme(),
) {
    // Factories for whole themes; of the three, only auto() needs a composition, and empty() and
    // light() can be called from any code.
    companion object {
        @Composable
        fun auto(isDarkTheme: Boolean = isSystemInDarkTheme()): MarkdownTheme = if (isDarkTheme) light() else empty()

        // Theme built entirely from the constructor defaults
        fun empty(): MarkdownTheme = MarkdownTheme()

        // Dark color variant; values not given here keep the constructor defaults
        fun light(): MarkdownTheme = MarkdownTheme(
            headingStyles = lightHeadingStyles(),
            bodyStyle = TextStyle(
                fontSize = 16.sp,
                color = Color(0xFFE6EDF3),
                lineHeight = 24.sp,
            ),
            inlineCodeStyle = SpanStyle(
                fontFamily = FontFamily.Monospace,
                fontSize = 14.sp,
            ),
            inlineCodeBackground = Color(0xFF343942),
            codeBlockStyle = TextStyle(
                color = Color(0xFFE6EDF3),
                fontFamily = FontFamily.Monospace,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            ),
            codeBlockBackground = Color(0xFF161B22),
            blockQuoteBorderColor = Color(0xFF3D444D),
            blockQuoteTextColor = Color(0xFF9198A1),
            dividerColor = Color(0xFF3D444D),
            linkColor = Color(0xFF4493F8),
            listBulletColor = Color(0xFFE6EDF3),
            tableBorderColor = Color(0xFF3D444D),
            tableHeaderBackground = Color(0xFF161B22),
            strikethroughStyle = SpanStyle(textDecoration = TextDecoration.LineThrough),
            highlightColor = Color(0xFF5C4B00),
            taskCheckedColor = Color(0xFF3FB950),
            taskUncheckedColor = Color(0xFF3D444D),
            mathBlockBackground = Color(0xFF161B22),
            latexTheme = darkLatexTheme(),
            admonitionStyles = darkAdmonitionStyles(),
            footnoteStyle = SpanStyle(fontSize = 12.sp),
            superscriptStyle = SpanStyle(fontSize = 12.sp),
            subscriptStyle = SpanStyle(fontSize = 12.sp),
            insertedTextStyle = SpanStyle(textDecoration = TextDecoration.Underline),
            kbdStyle = SpanStyle(
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            ),
            kbdBackground = Color(0xFF343942),
            abbreviationStyle = SpanStyle(textDecoration = TextDecoration.Underline),
            codeBlockTitleBackground = Color(0xFF21262D),
            codeBlockTitleStyle = TextStyle(
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            ),
            spoilerColor = Color(0xFF3D444D),
            diagramTheme = DiagramTheme.light(),
        )
    }
}

/**
 * Dark and light color schemes.
 */
fun defaultLatexTheme(): LatexTheme {
    // Both arguments are positional, so they must stay in LatexTheme's parameter order. The first
    // equals the default listBulletColor value, and the second is fully transparent.
    return LatexTheme(Color(0xFF1F2328), Color.Transparent)
}

/**
 * Like defaultLatexTheme(), with the dark theme's text colour.
 */
fun darkLatexTheme(): LatexTheme {
    // Differs from defaultLatexTheme() only in the first argument, which equals the color light()
    // gives bodyStyle and codeBlockStyle. light() passes this as latexTheme, so its LaTeX color
    // tracks those text styles only as long as the literals stay equal.
    return LatexTheme(Color(0xFFE6EDF3), Color.Transparent)
}

/**
 * Heading styles for h1-h6 with decreasing visual hierarchy.
 * Sizes: h1 32sp → h6 14sp.
 */
fun defaultHeadingStyles(): List<TextStyle> = listOf(
    // h1: largest
    TextStyle(
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 40.sp,
    ),
    // h2
    TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 32.sp,
    ),
    // h3
    TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 28.sp,
    ),
    // h4
    TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
    ),
    // h5
    TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 20.sp,
    ),
    // h6: smallest
    TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp,
    ),
)

/**
 * Heading styles for h1-h6 with one shared text color.
 */
fun lightHeadingStyles(): List<TextStyle> {
    // One value is shared by all six styles, so changing it recolors every heading level together.
    // It equals the bodyStyle color set in light(), which keeps headings and body text matched in
    // that palette.
    val color = Color(0xFFE6EDF3)
    // Sizes, weights and line heights copy defaultHeadingStyles() entry for entry, and only the
    // color is added. An edit to one list needs the same edit in the other to keep the two
    // palettes on the same heading scale. Both lists return six entries in the same order.
    return listOf(
        TextStyle(
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 40.sp,
            color = color,
        ),
        TextStyle(
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 32.sp,
            color = color,
        ),
        TextStyle(
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.sp,
            color = color,
        ),
        TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
            color = color,
        ),
        TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
            color = color,
        ),
        TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
            color = color,
        ),
    )
}

/**
 * Alert (admonition) styles for NOTE, TIP, IMPORTANT, WARNING, CAUTION.
 */
fun defaultAdmonitionStyles(): Map<String, AdmonitionStyle> = mapOf(
    "NOTE" to AdmonitionStyle(
        backgroundColor = Color(0xFF0969DA),
        titleColor = Color(0xFFDDF4FF),
        iconText = "\u2139\uFE0F",
        borderColor = Color(0xFF0969DA),
    ),
    "TIP" to AdmonitionStyle(
        backgroundColor = Color(0xFF1A7F37),
        titleColor = Color(0xFFDCFFE4),
        iconText = "\uD83D\uDCA1",
        borderColor = Color(0xFF1A7F37),
    ),
    "IMPORTANT" to AdmonitionStyle(
        backgroundColor = Color(0xFF8250DF),
        titleColor = Color(0xFFFBEFFF),
        iconText = "\u2757",
        borderColor = Color(0xFF8250DF),
    ),
    "WARNING" to AdmonitionStyle(
        backgroundColor = Color(0xFFBF8700),
        titleColor = Color(0xFFFFF8C5),
        iconText = "\u26A0\uFE0F",
        borderColor = Color(0xFFBF8700),
    ),
    "CAUTION" to AdmonitionStyle(
        backgroundColor = Color(0xFFCF222E),
        titleColor = Color(0xFFFFEBE9),
        iconText = "\uD83D\uDD34",
        borderColor = Color(0xFFCF222E),
    ),
)

/**
 * Has the same five keys and icon strings as defaultAdmonitionStyles(), with different colors; in
 * each entry the background and border share one value. Keys are case-sensitive map keys, so a
 * lookup such as "note" finds no entry unless the caller normalizes case first. light() passes
 * this whole map, which replaces the default map rather than merging with it key by key.
 */
fun darkAdmonitionStyles(): Map<String, AdmonitionStyle> = mapOf(
    "NOTE" to AdmonitionStyle(
        backgroundColor = Color(0xFF4493F8),
        titleColor = Color(0xFF0D1D30),
        iconText = "\u2139\uFE0F",
        borderColor = Color(0xFF4493F8),
    ),
    "TIP" to AdmonitionStyle(
        backgroundColor = Color(0xFF3FB950),
        titleColor = Color(0xFF0D2818),
        iconText = "\uD83D\uDCA1",
        borderColor = Color(0xFF3FB950),
    ),
    "IMPORTANT" to AdmonitionStyle(
        backgroundColor = Color(0xFFAB7DF8),
        titleColor = Color(0xFF1B1030),
        iconText = "\u2757",
        borderColor = Color(0xFFAB7DF8),
    ),
    "WARNING" to AdmonitionStyle(
        backgroundColor = Color(0xFFD29922),
        titleColor = Color(0xFF2A1F00),
        iconText = "\u26A0\uFE0F",
        borderColor = Color(0xFFD29922),
    ),
    "CAUTION" to AdmonitionStyle(
        backgroundColor = Color(0xFFF85149),
        titleColor = Color(0xFF300C0C),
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
    // compositionLocalOf uses structural equality by default, so providing a new but equal theme
    // does not invalidate readers. A theme with a changed field recomposes every composable that
    // read LocalMarkdownTheme.current. The default theme argument equals the fallback given to
    // compositionLocalOf, so omitting it behaves like having no provider.
    CompositionLocalProvider(LocalMarkdownTheme provides theme) {
        // content runs inside the provider, so any LocalMarkdownTheme.current read within it sees
        // theme. A nested ProvideMarkdownTheme overrides it only for its own subtree, and code
        // outside every provider gets the MarkdownTheme() fallback.
        content()
    }
}
