package app.markdown.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import h.av
import markdown.renderer.ColumnMode
import q.C

/**
 * By default: plain Modifier, StaticColumn, formula enabled, and every optional slot null.
 */
class LayoutOptions(
    val masks: Modifier = Modifier,
    val constraints: ColumnMode = ColumnMode.StaticColumn,
    val formula: Boolean = true,
    val dim: av? = null,
    val dao: C? = null,
    val domain: (@Composable () -> Unit)? = null,
    val algebra: (@Composable () -> Unit)? = null,
)
