package app.tormerio

/**
 * Input to inline flow layout computation.
 */
internal data class TormeRioInput(
    val segments: List<ParagraphElement>,
)
