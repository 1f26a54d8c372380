/*
 * Checks parseSize, which turns a size string into a percent, pixel or flexible SizeSpec, and
 * distributeSizes, which subtracts the gaps between entries from a total width and then shares
 * what is left among the parsed sizes.
 */
package layout.size

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SizeParserTest {
    @Test
    fun parsesPercentPixelsAndFlexible() {
        // Surrounding whitespace is ignored, and a percent is stored as a fraction, so 40% becomes
        // 0.4f.
        assertEquals(SizeSpec.PercentSize(0.4f), parseSize(" 40% "))
        // The unit suffix matches regardless of case.
        assertEquals(SizeSpec.PixelSize(120f), parseSize("120PX"))
        // Zero, negative and unrecognised sizes all fall back to flexible.
        assertEquals(SizeSpec.FlexibleSize, parseSize("0%"))
        assertEquals(SizeSpec.FlexibleSize, parseSize("-10px"))
        assertEquals(SizeSpec.FlexibleSize, parseSize("wide"))
    }

    @Test
    fun sharesRemainingSpaceAmongFlexibleColumns() {
        // 300 less two gaps of 10 leaves 280: 100px, then 90 for each flexible column.
        assertEquals(listOf(100f, 90f, 90f), distributeSizes(listOf("100px", "", "auto"), 300f, 10f))
        // Percentages apply to the space left after gaps: 290 less one gap of 10 leaves 280, so
        // 25% is 70 and 75% is 210.
        assertEquals(listOf(70f, 210f), distributeSizes(listOf("25%", "75%"), 290f, 10f))
    }

    @Test
    fun scalesFixedSizesDownWhenTheyOverflow() {
        // The fixed sizes total 400 against 300 with no gaps, so each is scaled by 300/400 to 150
        // and the flexible column gets 0.
        assertEquals(listOf(150f, 150f, 0f), distributeSizes(listOf("200px", "200px", "x"), 300f, 0f))
        // An empty list of sizes gives an empty result rather than an error.
        assertEquals(emptyList<Float>(), distributeSizes(emptyList(), 300f, 10f))
    }
}
