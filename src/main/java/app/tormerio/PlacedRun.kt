package app.tormerio

import app.layout2.LayoutInlineBlockModel
import app.layout2.LayoutInlineRun
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * A run of a laid-out inline block, in whole pixels relative to the block's content frame.
 */
internal data class PlacedRun(
    val lineIndex: Int,
    val runIndex: Int,
    val layoutRun: LayoutInlineRun,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)

internal object TormeRio {
    /** Flattens the block's lines into placed runs, line by line in run order. */
    fun runs(block: LayoutInlineBlockModel): List<PlacedRun> {
        val originX = block.contentFrame.left
        val originY = block.contentFrame.top
        val out = ArrayList<PlacedRun>()
        block.lines.forEachIndexed { lineIndex, line ->
            line.runs.forEachIndexed { runIndex, run ->
                val frame = run.frame
                out += PlacedRun(
                    lineIndex = lineIndex,
                    runIndex = runIndex,
                    layoutRun = run,
                    x = (frame.left - originX).roundToInt(),
                    y = (frame.top - originY).roundToInt(),
                    width = ceil(frame.width).toInt(),
                    height = ceil(frame.height).toInt(),
                )
            }
        }
        return out
    }
}
