package app.layout2

data class LayoutSize(
    val width: Float,
    val height: Float
) {
    /**
     * A constant 0, read by constant initialisers.
     */
    companion object { const val FLAGS = 0 }
}
