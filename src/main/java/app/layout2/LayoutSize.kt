package app.layout2

data class LayoutSize(
    val width: Float,
    val height: Float
) {
    /**
     * This is a var starting at 0, so any code can change it at runtime.
     */
    companion object { @JvmField var FLAGS: Int = 0 }
}
