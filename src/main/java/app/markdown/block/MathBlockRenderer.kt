package app.markdown.block

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import markdown.renderer.LocalMarkdownTheme
import math.MathOptions
import math.MathRendererContent
import math.rememberMathRenderer

/**
 * Renders math blocks.
 *
 * The expression is drawn inside a rounded, themed surface. It is wrapped in a
 * horizontal scroll container so wide expressions stay reachable, and is
 * centered when it is narrower than the available width.
 */
@Composable
fun MathBlockRenderer(
    latex: String,
    modifier: Modifier = Modifier
) {
    val theme = LocalMarkdownTheme.current
    // The same trimmed string is measured and drawn, so the fixed height matches the expression on
    // screen.
    val trimmedLatex = latex.trim()
    // The font is 1.2 times the theme math size, so a size of 20 gives 24sp.
    val options = MathOptions(
        fontSize = (theme.mathFontSize * 1.2f).sp,
        latexTheme = theme.latexTheme
    )
    val mathRenderer = rememberMathRenderer(options)
    val density = LocalDensity.current

    // Fix the content height to the measured height of the rendered expression
    val rendered = mathRenderer.render(trimmedLatex, options)
    // When render returns null, no height is fixed and the content sizes itself.
    val heightModifier = rendered?.let {
        Modifier.height(with(density) { it.height.toDp() })
    } ?: Modifier

    // Clip comes before background so the fill takes the rounded shape; padding comes after, so
    // the padded area is still filled.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(theme.codeBlockCornerRadius))
            .background(theme.mathBlockBackground)
            .padding(theme.codeBlockPadding)
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // At least as wide as the viewport so narrow expressions are centered
            Box(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .widthIn(min = maxWidth),
                contentAlignment = Alignment.Center
            ) {
                MathRendererContent(trimmedLatex, heightModifier, options)
            }
        }
    }
}
