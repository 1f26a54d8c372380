package app.layout3

import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Sizing helpers for column widths and integer counts.
 */
object SizeDistributor {
  /**
   * Apportions floating estimates into integer counts whose total is the rounded sum of the estimates,
   * handing the remainder out by largest fractional part first.
   */
  fun apportionCounts(estimates: List<Float>): IntArray {
    if (estimates.isEmpty()) return IntArray(0)
    // Non-finite and negative estimates count as 0, so they only receive units from the remainder.
    val sanitized = estimates.map { value ->
      if (value.isFinite()) value.coerceAtLeast(0f) else 0f
    }
    val floors = IntArray(sanitized.size) { index -> floor(sanitized[index]).toInt() }
    // Units still owed after flooring. For example, [1.4, 1.4, 1.2] sums to 4 and the floors sum
    // to 3, so 1 unit remains.
    var remainingUnits = sanitized.sum().roundToInt().coerceAtLeast(0) - floors.sum()
    if (remainingUnits > 0) {
      val order = sanitized.indices.sortedWith { left, right ->
        val leftRem = sanitized[left] - floors[left]
        val rightRem = sanitized[right] - floors[right]
        // Largest fractional part comes first, and ties go to the lower index, so [1.4, 1.4, 1.2]
        // becomes [2, 1, 1].
        compareValuesBy(right to rightRem, left to leftRem) { it.second }.takeIf { it != 0 }
          ?: left.compareTo(right)
      }
      repeat(remainingUnits) { idx ->
        val targetIndex = order[idx % order.size]
        floors[targetIndex] += 1
      }
    }
    return floors
  }

  /**
   * Fits column widths to the container width, between the sum of the preferred widths
   * and the sum of the soft limits.
   */
  fun fitColumnWidths(
    preferredWidths: List<Float>,
    softLimits: List<Float>,
    containerWidth: Float?,
  ): List<Float> {
    val columns = maxOf(preferredWidths.size, softLimits.size)
    if (columns == 0) return emptyList()
    val preferred = List(columns) { index ->
      preferredWidths.getOrElse(index) { 0f }.coerceAtLeast(0f)
    }
    // A missing soft limit, or one below the preferred width, becomes the preferred width, so
    // maximum is never below preferred.
    val maximum = List(columns) { index ->
      val limit = softLimits.getOrElse(index) { preferred[index] }
      limit.coerceAtLeast(preferred[index])
    }
    val minExtent = preferred.sum()
    val maxExtent = maximum.sum()
    // A null, non-finite or non-positive width falls back to maxExtent. A width below minExtent is
    // raised to minExtent.
    val target = containerWidth?.takeIf { it.isFinite() && it > 0f }
      ?.let { width ->
        when {
          width >= maxExtent -> width
          width >= minExtent -> width
          else -> minExtent
        }
      } ?: maxExtent
    if (target >= maxExtent) {
      val extra = target - maxExtent
      if (extra <= 0f) return maximum
      // Surplus is split evenly. For example, maximum [100, 200] at target 400 becomes [150, 250].
      val increment = extra / columns
      return maximum.map { it + increment }
    }
    if (target <= minExtent) {
      return preferred
    }
    // Deficit is taken in proportion to each column's slack. For example, preferred [50, 100],
    // maximum [100, 200] and target 225 give reductions 25 and 50, so the result is [75, 150].
    val deficit = maxExtent - target
    val slack = maximum.mapIndexed { index, max ->
      (max - preferred[index]).coerceAtLeast(0f)
    }
    val totalSlack = slack.sum()
    if (totalSlack <= 0f) {
      return maximum
    }
    return maximum.mapIndexed { index, max ->
      val reduction = deficit * (slack[index] / totalSlack)
      max - reduction
    }
  }

  /**
   * Computes the maximum of each consecutive block of [blockSize] values.
   */
  fun blockMaxima(values: IntArray, blockSize: Int): IntArray {
    if (blockSize <= 0 || values.isEmpty()) return IntArray(0)
    // Ceiling division keeps a shorter final block. For example, 5 values in blocks of 2 give 3
    // blocks.
    val segments = (values.size + blockSize - 1) / blockSize
    val maxima = IntArray(segments)
    for (segment in 0 until segments) {
      val start = segment * blockSize
      val end = minOf(start + blockSize, values.size)
      // Starting at 0 means a block of only negative values reports 0.
      var maxValue = 0
      for (index in start until end) {
        maxValue = maxOf(maxValue, values[index])
      }
      maxima[segment] = maxValue
    }
    return maxima
  }
}
