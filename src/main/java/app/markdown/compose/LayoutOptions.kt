package app.markdown.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import markdown.renderer.ColumnMode

/**
 * By default: plain Modifier, StaticColumn, scrolling enabled, and every optional slot null.
 */
class LayoutOptions(
    val modifier: Modifier = Modifier,
    val columnMode: ColumnMode = ColumnMode.StaticColumn,
    val enableScroll: Boolean = true,
    val scrollState: ScrollState? = null,
    val lazyListState: LazyListState? = null,
    val header: (@Composable () -> Unit)? = null,
    val footer: (@Composable () -> Unit)? = null,
)
