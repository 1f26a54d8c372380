/*
 * Sizes and draws inline code spans in Compose. InlineStyleFactory turns a CodeTheme into an
 * InlineCodeStyle. measureInlineCode uses that style to give the pixel size a span needs, and
 * InlineCodeWidget draws the span with the same style. Both functions lay the text out on one line
 * without soft wrapping and apply the same padding fields, so they must get the same style
 * instance for the size to fit the drawing.
 */
package code

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import highlight.CodeTheme

/**
 * How an inline code span is drawn: its text style, background and padding.
 */
data class InlineCodeStyle(
    val textStyle: TextStyle,
    val background: Color,
    val horizontalPadding: Dp = 4.dp,
    val verticalPadding: Dp = 1.dp,
    val cornerRadius: Dp = 4.dp,
)

object InlineStyleFactory {
    /**
     * Only the text colour and the background come from the theme. The font is monospace at 14sp,
     * and padding and corner radius keep their defaults.
     */
    fun fromCodeTheme(theme: CodeTheme): InlineCodeStyle = InlineCodeStyle(
        textStyle = TextStyle(color = theme.text, fontFamily = FontFamily.Monospace, fontSize = 14.sp),
        background = theme.background,
    )
}

/** Size in px of the code span, padding included. */
fun measureInlineCode(code: String, style: InlineCodeStyle, density: Density, textMeasurer: TextMeasurer): Size {
    // With an unbounded max width, one line and no wrapping, the measured width is the full width
    // of the text.
    val measured = textMeasurer.measure(
        text = code,
        style = style.textStyle,
        softWrap = false,
        maxLines = 1,
        constraints = Constraints(maxWidth = Int.MAX_VALUE),
        density = density,
    )
    return with(density) {
        // Padding is added on both sides. For example, 4.dp horizontal padding at density 2 is 8px
        // per side, which adds 16px to the width.
        Size(
            measured.size.width + style.horizontalPadding.toPx() * 2f,
            measured.size.height + style.verticalPadding.toPx() * 2f,
        )
    }
}

@Composable
fun InlineCodeWidget(code: String, styleState: InlineCodeStyle) {
    // The clip comes before the background so the background gets rounded corners, and the padding
    // comes after so it sits inside the background.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(styleState.cornerRadius))
            .background(styleState.background)
            .padding(horizontal = styleState.horizontalPadding, vertical = styleState.verticalPadding),
    ) {
        // This uses the same single-line, no-wrap settings as measureInlineCode, so the drawn text
        // matches the measured size.
        BasicText(text = code, style = styleState.textStyle, softWrap = false, maxLines = 1)
    }
}
