/*
 * One laid-out text line, with its frame, baseline position and the runs placed on it.
 */
package app.layout2

internal data class LayoutInlineLine(
    val frame: LayoutRect,
    val baseline: Float,
    val runs: List<LayoutInlineRun>
) {
    companion object {
        const val FLAGS = LayoutRect.FLAGS
    }
}
