package app.hash

/**
 * Identity of a laid-out node: a stable id plus the content, layout and paint revisions that
 * caches compare to decide what must be redone.
 */
data class LayoutIdentity(
    val stableId: Long,
    val contentRevision: Long,
    val layoutRevision: Long,
    val paintRevision: Long,
) {
    companion object {
        const val FLAGS = 0
    }
}
