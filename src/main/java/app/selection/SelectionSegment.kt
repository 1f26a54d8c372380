package app.selection

/**
 * The part [start, end) of one run span that a selection covers, in run-local offsets.
 */
internal data class SelectionSegment(
    val span: SelectionRunSpan,
    val start: Int,
    val end: Int,
)
