package table

/**
 * Table alignment values shared by the model, layout and painters.
 */
object Alignment {
    enum class ColumnAlignment {
        LEFT,
        CENTER,
        RIGHT,
        NONE;

        companion object {
            /** A column with no alignment marker. */
            val DEFAULT = NONE
        }
    }
}
