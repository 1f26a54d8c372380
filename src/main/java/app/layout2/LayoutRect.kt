package app.layout2

data class LayoutRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
) {
    /**
     * This is a var starting at 0; other layout classes copy its value when their companions first
     * initialize.
     */
    companion object { @JvmField var FLAGS: Int = 0 }
}
