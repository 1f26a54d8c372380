/*
 * Checks that a styled SpanMark turns its inline style attribute into a Compose SpanStyle, reading
 * hex and named colours and font weight, and that a class such as highlight maps to a theme
 * colour.
 */
package markdown.inline

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import doc.model.SpanMark
import markdown.renderer.MarkdownTheme
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StyledMarkTest {
    @Test
    fun styleAttributeOverridesClassStyles() {
        val theme = MarkdownTheme()
        val mark = SpanMark("styled", mapOf("style" to "color: #ff0000; font-weight: bold; background: blue", "class" to "note highlight"))
        val style = mark.toSpanStyle(theme)
        assertEquals(Color.Red, style.color)
        assertEquals(FontWeight.Bold, style.fontWeight)
        assertEquals(Color.Blue, style.background)
        // With only the class attribute, the background comes from the theme's highlightColor; in
        // the mark above, the style attribute's blue background wins over that class.
        assertEquals(theme.highlightColor, SpanMark("styled", mapOf("class" to "highlight")).toSpanStyle(theme).background)
    }
}
