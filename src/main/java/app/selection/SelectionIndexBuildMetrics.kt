/*
 * Counts top-level blocks computed fresh versus reused during a selection index build.
 */
package app.selection

data class SelectionIndexBuildMetrics(
    val computedTopLevelBlocks: Int = 0,
    val reusedTopLevelBlocks: Int = 0
)
