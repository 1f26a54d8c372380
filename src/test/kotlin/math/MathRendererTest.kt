/*
 * Checks MathRenderer.render, which turns valid LaTeX into a result carrying a bitmap and its size
 * and gives null for input it cannot parse, and MathRendererContent, which shows the raw source
 * when rendering fails.
 */
package math

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MathRendererTest {
    @Test
    fun rendersValidLatexThroughJlatexmath() {
        val result = MathRenderer().render("\\frac{a^2}{\\sqrt{b}}", MathOptions())!!
        assertTrue(result.width > 0f && result.height > 0f)
        // The bitmap dimensions equal the float width and height truncated to whole pixels.
        assertTrue(result.bitmap.width == result.width.toInt() && result.bitmap.height == result.height.toInt())
    }

    @Test
    fun invalidLatexGivesNull() {
        // An unknown command with an unclosed brace gives null instead of throwing.
        assertNull(MathRenderer().render("\\notacommand{x", MathOptions()))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun invalidLatexShowsItsSource() = runComposeUiTest {
        setContent { MathRendererContent("\\notacommand{x") }
        onNodeWithText("\\notacommand{x").assertExists()
    }
}
