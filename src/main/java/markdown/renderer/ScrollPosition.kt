package markdown.renderer

/**
 * Saved scroll position for a keyed group.
 * Sealed interface allows exhaustive when matching.
 */
internal sealed interface ScrollPosition {
    /**
     * Each ScrollStateStore setter replaces the whole position stored for its key.
     */
    data class Scroll(val value: Int) : ScrollPosition
    data class LazyList(val index: Int, val offset: Int) : ScrollPosition
}
