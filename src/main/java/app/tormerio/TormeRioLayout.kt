package app.tormerio

/**
 * Layout output from inline flow.
 *
 * @param widthPx total width in px.
 * @param heightPx total height in px.
 * @param firstBaselinePx baseline (px) of the first line, if known.
 * @param lastBaselinePx baseline (px) of the last line, if known.
 * @param lines laid-out lines.
 */
internal data class TormeRioLayout(
    val widthPx: Float,
    val heightPx: Float,
    val firstBaselinePx: Float? = null,
    val lastBaselinePx: Float? = null,
    val lines: List<TormeRioLine>,
)
