package app.layout2

/**
 * Sizes are in pixels. A missing baseline is null, and null only equals null.
 */
class BlockWidgetMeasurement(
    val widthPx: Float,
    val heightPx: Float,
    private val baselinePx: Float? = null,
    private val scrollableHorizontally: Boolean = false,
) {
    /**
     * Float.hashCode follows the bit pattern, consistent with the compareTo checks in equals; 0.0f
     * and -0.0f hash differently.
     */
    override fun hashCode(): Int =
        ((widthPx.hashCode() * 31 + heightPx.hashCode()) * 31 + baselinePx.hashCode()) * 31 +
            scrollableHorizontally.hashCode()

    // Floats are compared bitwise (Float.compare / Float.equals), not by IEEE 754 equality.
    override fun equals(other: Any?): Boolean =
        other is BlockWidgetMeasurement &&
            widthPx.compareTo(other.widthPx) == 0 &&
            heightPx.compareTo(other.heightPx) == 0 &&
            (baselinePx as Any?) == other.baselinePx &&
            scrollableHorizontally == other.scrollableHorizontally

    override fun toString(): String =
        "BlockWidgetMeasurement(widthPx=$widthPx, heightPx=$heightPx, baselinePx=$baselinePx, scrollableHorizontally=$scrollableHorizontally)"
}
