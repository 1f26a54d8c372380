/*
 * Checks three SizeDistributor helpers: whole-number apportioning by largest remainder, fitting
 * column widths between preferred and limit widths, and taking the maximum of each fixed-size
 * chunk of an array.
 */
package app.layout3

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SizeDistributorTest {
    @Test
    fun apportionsTheRoundedTotalByLargestRemainder() {
        // 1.4 + 1.4 + 1.2 rounds to 4. The floors give 3, and the spare unit goes to the first of
        // the tied 0.4 remainders.
        assertArrayEquals(intArrayOf(2, 1, 1), SizeDistributor.apportionCounts(listOf(1.4f, 1.4f, 1.2f)))
        assertArrayEquals(intArrayOf(1, 3), SizeDistributor.apportionCounts(listOf(1.2f, 2.6f)))
        // NaN is treated as 0. The sum 2 goes entirely to the second entry.
        assertArrayEquals(intArrayOf(0, 2), SizeDistributor.apportionCounts(listOf(Float.NaN, -3f + 5f)))
    }

    @Test
    fun fitsColumnWidthsBetweenPreferredAndSoftLimits() {
        val preferred = listOf(50f, 100f)
        val limits = listOf(100f, 200f)
        assertEquals(listOf(75f, 150f), SizeDistributor.fitColumnWidths(preferred, limits, 225f))
        // A total above the limit sum of 300 grows the widths past their limits.
        assertEquals(listOf(150f, 250f), SizeDistributor.fitColumnWidths(preferred, limits, 400f))
        assertEquals(preferred, SizeDistributor.fitColumnWidths(preferred, limits, 10f))
        assertEquals(limits, SizeDistributor.fitColumnWidths(preferred, limits, null))
    }

    @Test
    fun takesTheMaximumOfEachBlock() {
        // Chunks of two are [1,3], [4,-2] and [5], so the last short chunk keeps its own maximum.
        assertArrayEquals(intArrayOf(3, 4, 5), SizeDistributor.blockMaxima(intArrayOf(1, 3, 4, -2, 5), 2))
        assertArrayEquals(intArrayOf(), SizeDistributor.blockMaxima(intArrayOf(1), 0))
    }
}
