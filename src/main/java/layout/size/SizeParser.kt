/*
 * Turns size strings into SizeSpec values, then resolves a list of them into widths.
 * distributeSizes parses every entry with parseSize, subtracts the gaps, and resolves percentage
 * and pixel entries first; flexible entries get what remains.
 */
package layout.size

private val PERCENT_PATTERN = Regex("""^(\d+(?:\.\d+)?)%$""")
private val PIXEL_PATTERN = Regex("""^(\d+(?:\.\d+)?)px$""", RegexOption.IGNORE_CASE)

fun parseSize(s: String): SizeSpec {
    val trimmed = s.trim()
    // The pattern has no sign, and zero is rejected, so "0%" falls through; "50%" gives fraction
    // 0.5.
    PERCENT_PATTERN.matchEntire(trimmed)?.groupValues?.get(1)?.toFloatOrNull()?.let { value ->
        if (value > 0f) return SizeSpec.PercentSize(value / 100f)
    }
    // The match ignores case, so "12PX" gives PixelSize(12); "0px" falls through to flexible.
    PIXEL_PATTERN.matchEntire(trimmed)?.groupValues?.get(1)?.toFloatOrNull()?.let { value ->
        if (value > 0f) return SizeSpec.PixelSize(value)
    }
    return SizeSpec.FlexibleSize
}

/**
 * Resolves each size spec to a width within [available] minus the gaps between entries.
 * Fixed sizes are scaled down when they overflow; otherwise the remaining space is shared
 * evenly among flexible entries.
 */
fun distributeSizes(sizes: List<String>, available: Float, gapSize: Float): List<Float> {
    if (sizes.isEmpty()) return emptyList()

    // For example, three entries with 300 available and gap 12 give 276; the value is clamped at
    // zero when the gaps exceed the space.
    val availableWithoutGaps = (available - (gapSize * (sizes.size - 1))).coerceAtLeast(0f)

    val specs = sizes.map { parseSize(it) }

    val resolved = FloatArray(sizes.size)
    var usedPx = 0f
    var flexIndicesCount = 0

    for (i in specs.indices) {
        when (val spec = specs[i]) {
            is SizeSpec.PercentSize -> {
                val px = availableWithoutGaps * spec.fraction
                resolved[i] = px
                usedPx += px
            }
            is SizeSpec.PixelSize -> {
                resolved[i] = spec.value
                usedPx += spec.value
            }
            SizeSpec.FlexibleSize -> {
                flexIndicesCount++
                resolved[i] = 0f
            }
        }
    }

    // For example, 200px and 60% of 276 (165.6) sum to 365.6, a ratio of about 0.755; flexible
    // entries stay 0 after scaling.
    if (usedPx > availableWithoutGaps && usedPx > 0f) {
        val ratio = availableWithoutGaps / usedPx
        resolved.indices.forEach { i ->
            resolved[i] *= ratio
        }
        return resolved.toList()
    }

    // For example, 276 with 100 used and two flexible entries gives 88 each.
    val remainingPx = (availableWithoutGaps - usedPx).coerceAtLeast(0f)
    if (flexIndicesCount > 0) {
        val flexPx = remainingPx / flexIndicesCount
        specs.forEachIndexed { index, spec ->
            if (spec == SizeSpec.FlexibleSize) {
                resolved[index] = flexPx
            }
        }
    }

    return resolved.toList()
}
