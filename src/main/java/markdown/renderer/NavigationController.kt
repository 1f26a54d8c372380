/*
 * Builds one navigation controller per composition scope and copies the caller's current mode,
 * scroll flag, scroll states and link listener into it on every recomposition.
 */
package markdown.renderer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState

fun addOffsets(first: Int, second: Int): Int = first + second

@Composable
fun rememberMarkdownNavigationController(
    columnMode: ColumnMode,
    enableScroll: Boolean,
    scrollState: ScrollState,
    lazyListState: LazyListState,
    onLinkClick: ((String) -> Unit)?,
): MarkdownNavigationController {
    val scope = rememberCoroutineScope()
    // Keyed on scope, so recompositions reuse the same controller and its saved positions.
    val controller = remember(scope) { MarkdownNavigationController(scope) }

    // anchorOffsets and headerItemCount are not set here and keep their values.
    controller.columnMode = columnMode
    controller.scrollEnabled = enableScroll
    controller.scroller = scrollState
    controller.lazyState = lazyListState
    controller.linkClickListener = onLinkClick

    return controller
}
