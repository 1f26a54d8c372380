package app.tormerio

/**
 * Placeholder metrics for inline renderables.
 */
data class InlinePlaceholderLayoutSpec(
    val alternateText: String,
    val widthPx: Float,
    val heightPx: Float,
)
