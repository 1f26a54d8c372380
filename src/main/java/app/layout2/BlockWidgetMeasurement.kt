/*
 * Records a block widget's measured width and height, an optional baseline and a horizontal-scroll
 * flag, as a value that WidgetBlockModel compares and hashes along with the rest of its layout.
 */
package app.layout2

/**
 * The baseline defaults to null and scrolling to off, so a plain size needs only width and height.
 */
class BlockWidgetMeasurement(
    val width: Float,
    val height: Float,
    private val baselinePx: Float? = null,
    private val scrollableHorizontally: Boolean = false,
) {
    /**
     * A null baseline hashes as 0 through Kotlin's nullable hashCode.
     */
    override fun hashCode(): Int =
        ((width.hashCode() * 31 + height.hashCode()) * 31 + baselinePx.hashCode()) * 31 +
            scrollableHorizontally.hashCode()

    // Floats are compared bitwise (Float.compare / Float.equals), not by IEEE 754 equality.
    override fun equals(other: Any?): Boolean =
        other is BlockWidgetMeasurement &&
            width.compareTo(other.width) == 0 &&
            height.compareTo(other.height) == 0 &&
            (baselinePx as Any?) == other.baselinePx &&
            scrollableHorizontally == other.scrollableHorizontally

    override fun toString(): String =
        "BlockWidgetMeasurement(width=$width, height=$height, baselinePx=$baselinePx, scrollableHorizontally=$scrollableHorizontally)"
}
