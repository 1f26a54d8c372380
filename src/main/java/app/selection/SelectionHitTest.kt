package app.selection

import app.tormerio.TormeRio
import app.layout2.LayoutInlineBlockModel
import app.layout2.TextRun
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Finds the text run of a [LayoutInlineBlockModel] under (x, y), or the nearest one,
 * with the point's offset inside that run.
 *
 * Vertical distance weighs far more than horizontal distance when picking the nearest run.
 */
internal fun hitTest(block: LayoutInlineBlockModel, x: Float, y: Float): RunHit? {
    var bestHit: RunHit? = null
    var bestDist = Float.MAX_VALUE
    for (placed in TormeRio.runs(block)) {
        // Non-text runs never match, and with no text runs the result is null.
        val run = placed.layoutRun as? TextRun ?: continue
        val right = placed.x + placed.width
        val bottom = placed.y + placed.height
        if (y >= placed.y && y <= bottom && x >= placed.x && x <= right) {
            return RunHit(placed.lineIndex, placed.runIndex, run, x - placed.x, y - placed.y)
        }
        val dy = when {
            y < placed.y -> placed.y - y
            y > bottom -> y - bottom
            else -> 0f
        }
        val cx = x.coerceIn(placed.x.toFloat(), right.toFloat())
        // Each unit of vertical gap costs as much as 1000 units of horizontal gap. A run 2 px
        // below scores 2000, so it loses to a run on the pointer's row even 1500 px away.
        val dist = dy * 1000f + abs(x - cx)
        if (dist < bestDist) {
            bestDist = dist
            bestHit = RunHit(
                placed.lineIndex,
                placed.runIndex,
                run,
                cx - placed.x,
                (y - placed.y).coerceIn(0f, placed.height.toFloat())
            )
        }
    }
    return bestHit
}

/** Sub-range per run that intersects [start, end). */
internal fun selectionSegments(
    block: SelectionBlockGeometry,
    textLen: Int,
    start: Int,
    end: Int
): List<SelectionSegment> {
    val safeStart = start.coerceIn(0, textLen)
    val safeEnd = end.coerceIn(0, textLen)
    if (safeEnd <= safeStart) return emptyList()
    val out = ArrayList<SelectionSegment>()
    for (runInfo in block.runs) {
        val lo = maxOf(safeStart, runInfo.charStart)
        val hi = minOf(safeEnd, runInfo.charEnd)
        if (hi > lo) {
            // Offsets are relative to the run: a run covering 10..20 with selection 12..30 yields
            // 2..10.
            out += SelectionSegment(runInfo, lo - runInfo.charStart, hi - runInfo.charStart)
        }
    }
    return out
}
