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
import markdown.renderer.getDefaultTheme
import markdown.renderer.MathOptions
import markdown.renderer.MathRendererContent
import markdown.renderer.rememberMathRenderer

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
    val theme = getDefaultTheme().current
    // The same trimmed string is measured and drawn, so the fixed height matches the expression on
    // screen.
    val trimmedLatex = latex.trim()
    // The font is 1.2 times the theme math size, so a size of 20 gives 24sp.
    val options = MathOptions(
        fontSize = (theme.getMathFontSize() * 1.2f).sp,
        color = theme.getLatexTheme()
    )
    val mathRenderer = rememberMathRenderer(options)
    val density = LocalDensity.current

    // Fix the content height to the measured height of the rendered expression
    val rendered = mathRenderer.render(trimmedLatex, options)
    // When render returns null, no height is fixed and the content sizes itself.
    val intrinsicSize = rendered?.let {
        Modifier.height(with(density) { it.height.toDp() })
    } ?: Modifier

    // Clip comes before background so the fill takes the rounded shape; padding comes after, so
    // the padded area is still filled.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(theme.getCodeBlockCornerRadius()))
            .background(theme.getMathBlockBackground())
            .padding(theme.getCodeBlockPadding())
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
        ) {
            // At least as wide as the viewport so narrow expressions are centered
            Box(
                modifier = Modifier.widthIn(min = maxWidth),
                contentAlignment = Alignment.Center
            ) {
                MathRendererContent(trimmedLatex, intrinsicSize, options)
            }
        }
    }
}
