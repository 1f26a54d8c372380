/*
 * Models a parsed size as a fraction of the available space, a fixed pixel amount, or a flexible
 * share of what remains.
 */
package layout.size

sealed interface SizeSpec {
    data class PercentSize(val fraction: Float) : SizeSpec {
        override fun toString() = "Percent(fraction=$fraction)"
    }
    data class PixelSize(val value: Float) : SizeSpec {
        override fun toString() = "Pixels(value=$value)"
    }
    object FlexibleSize : SizeSpec {
        override fun toString() = "Flexible"
        override fun hashCode() = -2143211658
    }
}
