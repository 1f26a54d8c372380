package latex

import androidx.compose.ui.graphics.Color

/**
 * Colours used to paint LaTeX formulas.
 */
data class LatexTheme(
    val color: Color = Color(0xFF1F2328),
    val backgroundColor: Color = Color.Transparent,
)
