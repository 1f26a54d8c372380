/*
 * Handles footnote jumps and jumps back for rendered markdown, in either a plain scrolling column
 * or a lazy list. The host writes the mode, scroll states, anchors and listener into the mutable
 * fields, and the click lambdas read them only when a click's coroutine runs. A footnote click
 * saves the current position under its label in linkTargets, may scroll to the anchor, then asks
 * the store to notify. If nothing handled it, the link listener receives "#fn-label". A back click
 * restores the position saved under that label.
 */
package markdown.renderer

import androidx.compose.runtime.withFrameNanos
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Coordinates link navigation, tracks scroll/anchor positions, and exposes click handlers used by the renderer. */
class MarkdownNavigationController(private val scope: CoroutineScope) {
    /**
     * Shared by both click paths and keyed by footnote label.
     */
    internal val linkTargets = ScrollStateStore()

    var columnMode: ColumnMode = ColumnMode.StaticColumn
    var scrollEnabled: Boolean = true
    var scroller: ScrollState? = null
    var lazyState: LazyListState? = null
    /**
     * Maps a label to its list item index before the header shift; a label missing here saves the
     * position but does not scroll.
     */
    var anchorOffsets: Map<String, Int> = emptyMap()
    var headerItemCount: Int = 0
    var linkClickListener: ((String) -> Unit)? = null

    /**
     * Reads linkClickListener at call time, so a replaced listener takes effect at once; a null
     * listener drops the click.
     */
    val onLinkClickCallback: (String) -> Unit = { label ->
        linkClickListener?.invoke(label)
    }

    val onFootnoteClick: (String) -> Unit = { handleFootnoteClick(it) }

    val onFootnoteBackClick: (String) -> Unit = { handleFootnoteBackClick(it) }

    private fun handleFootnoteClick(label: String) {
        // Runs in a coroutine because scrollToItem and withFrameNanos suspend.
        scope.launch {
            when (columnMode) {
                ColumnMode.LazyColumn -> {
                    // Without a lazy state the click does nothing at all, including the listener
                    // fallback below.
                    val state = lazyState ?: return@launch
                    // Stores the position before any jump so onFootnoteBackClick can bring the list back
                    // to it under the same label.
                    linkTargets.setLazyListPosition(
                        groupKey = label,
                        index = state.firstVisibleItemIndex,
                        offset = state.firstVisibleItemScrollOffset,
                    )
                    val target = anchorOffsets[label]
                    if (scrollEnabled && target != null) {
                        // The target is shifted by headerItemCount, e.g. anchor 120 with offset 8
                        // gives 128.
                        state.scrollToItem(addOffsets(target, headerItemCount))
                        // Wait for the next frame.
                        withFrameNanos { }
                    }
                }
                ColumnMode.StaticColumn -> {
                    val state = scroller ?: return@launch
                    // Static mode only records the pixel offset and never scrolls itself.
                    linkTargets.setScroll(label, state.value)
                }
            }
            // In lazy mode this runs after the scroll and the frame wait.
            val handled = linkTargets.notifyListener(label)
            if (!handled) {
                // For example, label "3" sends "#fn-3".
                linkClickListener?.invoke("#fn-$label")
            }
        }
    }

    private fun handleFootnoteBackClick(label: String) {
        scope.launch {
            val position = linkTargets.getPosition(label)
            if (position != null && scrollEnabled) {
                when (position) {
                    is ScrollPosition.Scroll -> {
                        // The stored position's kind picks the state, not the current columnMode;
                        // a missing matching state ends the click silently.
                        val state = scroller ?: return@launch
                        state.scrollTo(position.value)
                    }
                    is ScrollPosition.LazyList -> {
                        val state = lazyState ?: return@launch
                        state.scrollToItem(position.index, position.offset)
                    }
                }
            }
        }
    }
}
