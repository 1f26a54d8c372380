/*
 * Holds colours for code: a background, plain text, and one colour per token kind. The constructor
 * defaults form a light palette, and dark() returns a dark palette with the same fields.
 */
package highlight

import androidx.compose.ui.graphics.Color

/**
 * Colours for code: background, plain text and the token kinds the highlighter finds.
 */
data class CodeTheme(
    val background: Color = Color(0xFFF6F8FA),
    val text: Color = Color(0xFF1F2328),
    val keyword: Color = Color(0xFFCF222E),
    val string: Color = Color(0xFF0A3069),
    val comment: Color = Color(0xFF6E7781),
    val number: Color = Color(0xFF0550AE),
) {
    companion object {
        /**
         * Every field is set here, so no light default carries over into the dark theme.
         */
        fun dark(): CodeTheme = CodeTheme(
            background = Color(0xFF161B22),
            text = Color(0xFFE6EDF3),
            keyword = Color(0xFFFF7B72),
            string = Color(0xFFA5D6FF),
            comment = Color(0xFF8B949E),
            number = Color(0xFF79C0FF),
        )
    }
}
