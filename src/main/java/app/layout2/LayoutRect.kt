package app.layout2

data class LayoutRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
) {
    /**
     * A constant 0; other layout classes combine it into their own constants.
     */
    companion object { const val FLAGS = 0 }
}
