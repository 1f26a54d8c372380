package app.tormerio

/**
 * Input to inline flow layout computation.
 */
data class TormeRioInput(
    val segments: List<ParagraphElement>,
)
