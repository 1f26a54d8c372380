/*
 * Value key: two keys are equal when id, content revision and text all match.
 */
package app.selection

internal data class VisibleTextLayoutKey(
    private val stableId: Long,
    private val contentRevision: Long,
    private val text: String,
)
