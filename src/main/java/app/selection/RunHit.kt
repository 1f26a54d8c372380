package app.selection

import app.layout2.TextRun

/**
 * Result of hit-testing a character position on a text run.
 */
internal data class RunHit(
    val lineIndex: Int,
    val runIndex: Int,
    val run: TextRun,
    /** X position in run-local coordinates. */
    val runLocalX: Float,
    /** Y position in run-local coordinates. */
    val runLocalY: Float,
)
