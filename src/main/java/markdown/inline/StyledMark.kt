/*
 * Turns CSS style text and class-name lists into Compose SpanStyle values. parseStyle reads each
 * semicolon-separated declaration and fromClasses maps known class names to fixed or
 * theme-supplied styles. Both merge their parts in order and return null when nothing was
 * recognised. Colours go through parseColor and its small table of names.
 */
package markdown.inline

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import markdown.renderer.MarkdownTheme

/**
 * Style of a CSS `style` attribute (color, background(-color), font-weight, font-style,
 * text-decoration, font-family: monospace, font-size in px/pt/sp); null when nothing is understood.
 */
internal fun parseStyle(style: String): SpanStyle? {
    var result: SpanStyle? = null
    for (declaration in style.split(';')) {
        // With an empty missing-delimiter value, a declaration without a colon, such as the empty
        // piece after a trailing semicolon, gets an empty name and is skipped.
        val name = declaration.substringBefore(':', "").trim().lowercase()
        val value = declaration.substringAfter(':', "").trim().lowercase()
        // Font-weight numbers outside the named keywords are kept only within 1..1000, the range
        // FontWeight accepts. Text-decoration is matched by substring, so "underline dotted" still
        // underlines.
        val part = when (name) {
            "color" -> parseColor(value)?.let { SpanStyle(color = it) }
            "background", "background-color" -> parseColor(value)?.let { SpanStyle(background = it) }
            "font-weight" -> when (value) {
                "bold", "bolder", "700", "800", "900" -> SpanStyle(fontWeight = FontWeight.Bold)
                "normal", "400" -> SpanStyle(fontWeight = FontWeight.Normal)
                else -> value.toIntOrNull()?.takeIf { it in 1..1000 }?.let { SpanStyle(fontWeight = FontWeight(it)) }
            }
            "font-style" -> when (value) {
                "italic", "oblique" -> SpanStyle(fontStyle = FontStyle.Italic)
                "normal" -> SpanStyle(fontStyle = FontStyle.Normal)
                else -> null
            }
            "text-decoration", "text-decoration-line" -> when {
                "underline" in value && "line-through" in value ->
                    SpanStyle(textDecoration = TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough)))
                "underline" in value -> SpanStyle(textDecoration = TextDecoration.Underline)
                "line-through" in value -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                // Only an exact "none" clears decoration, and only when neither underline nor
                // line-through appears.
                value == "none" -> SpanStyle(textDecoration = TextDecoration.None)
                else -> null
            }
            "font-family" -> if ("monospace" in value) SpanStyle(fontFamily = FontFamily.Monospace) else null
            "font-size" -> Regex("""([0-9]*\.?[0-9]+)\s*(px|pt|sp)?""").matchEntire(value)?.let { match ->
                val number = match.groupValues[1].toFloat()
                // pt is converted at 4/3 px per point, so "12pt" gives 16.sp. px and a bare number
                // are used as sp unchanged, and units such as em fail the regex.
                SpanStyle(fontSize = if (match.groupValues[2] == "pt") (number * 4f / 3f).sp else number.sp)
            }
            else -> null
        } ?: continue
        // Merging in order lets a later declaration override an earlier one:
        // "color:red;color:blue" ends blue, while different properties accumulate.
        result = result?.merge(part) ?: part
    }
    return result
}

/** Class names of a `class` attribute, split on whitespace. */
internal fun parseClasses(classes: String): List<String> = classes.split(Regex("\\s+")).filter { it.isNotEmpty() }

/** Style for the class names the theme knows; null when none is known. */
internal fun fromClasses(classes: List<String>, theme: MarkdownTheme): SpanStyle? {
    var result: SpanStyle? = null
    for (name in classes) {
        // Names are compared lowercased. Strike, kbd, code and small take their styles from the
        // theme; the others are fixed.
        val part = when (name.lowercase()) {
            "bold", "strong" -> SpanStyle(fontWeight = FontWeight.Bold)
            "italic", "em" -> SpanStyle(fontStyle = FontStyle.Italic)
            "underline" -> SpanStyle(textDecoration = TextDecoration.Underline)
            "strike", "strikethrough", "del" -> theme.strikethroughStyle
            "highlight", "mark" -> SpanStyle(background = theme.highlightColor)
            "kbd" -> theme.kbdStyle.copy(background = theme.kbdBackground)
            "code", "mono", "monospace" -> theme.inlineCodeStyle.copy(background = theme.inlineCodeBackground)
            "small" -> theme.footnoteStyle
            else -> null
        } ?: continue
        result = result?.merge(part) ?: part
    }
    return result
}

private val namedColors = mapOf(
    "black" to Color.Black, "white" to Color.White, "red" to Color.Red, "green" to Color(0xFF008000),
    "blue" to Color.Blue, "yellow" to Color.Yellow, "orange" to Color(0xFFFFA500), "purple" to Color(0xFF800080),
    "gray" to Color.Gray, "grey" to Color.Gray, "cyan" to Color.Cyan, "magenta" to Color.Magenta,
    "transparent" to Color.Transparent,
)

/** #rgb, #rrggbb, #rrggbbaa, rgb()/rgba() or a basic colour name. */
private fun parseColor(value: String): Color? {
    namedColors[value]?.let { return it }
    if (value.startsWith("#")) {
        val hex = value.substring(1)
        val full = when (hex.length) {
            // Short hex doubles each digit and adds opaque alpha, so "#f00" becomes "ff0000ff".
            // Every accepted form ends as eight digits in RRGGBBAA order.
            3 -> hex.map { "$it$it" }.joinToString("") + "ff"
            6 -> hex + "ff"
            8 -> hex
            else -> return null
        }
        val rgba = full.toLongOrNull(16) ?: return null
        // Moves the trailing alpha byte to the top and shifts RGB down to give the ARGB int Color
        // expects: "ff0000ff" becomes 0xFFFF0000.
        return Color(((rgba and 0xFF) shl 24 or (rgba shr 8)).toInt())
    }
    // Accepts "rgb(" and "rgba(" with three integers and an optional alpha in either form;
    // percentages and other functions return null.
    val match = Regex("""rgba?\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(\d+)\s*(?:,\s*([0-9.]+)\s*)?\)""").matchEntire(value) ?: return null
    val (r, g, b, a) = match.destructured
    // Channels are clamped to 0..255. A missing alpha group is empty and falls back to 1, and
    // alpha 0.5 becomes 127 after truncation.
    return Color(r.toInt().coerceIn(0, 255), g.toInt().coerceIn(0, 255), b.toInt().coerceIn(0, 255),
        ((a.toFloatOrNull() ?: 1f).coerceIn(0f, 1f) * 255).toInt())
}
