package app.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextMeasurer
import app.layout2.TextRun
import kotlinx.coroutines.CoroutineScope

private fun TextRun.toLayoutKey(): VisibleTextLayoutKey =
    VisibleTextLayoutKey(
        stableId = identity.stableId,
        contentRevision = identity.contentRevision,
        text = text.text,
    )
/**
 * Same as toLayoutKey, so runs whose text differs get different keys.
 */
internal fun keyOf(run: TextRun): VisibleTextLayoutKey = run.toLayoutKey()
@Composable
internal fun rememberMarkdownSelectionController(coroutineScope: CoroutineScope, textMeasurer: TextMeasurer): SelectionController {
    // A new controller, with fresh state, is created whenever the scope or the measurer changes.
    return remember(coroutineScope, textMeasurer) {
        SelectionController(coroutineScope, textMeasurer)
    }
}
/**
 * Defaults to null, so readers must handle the case where no controller is provided.
 */
internal val LocalSelectionController = staticCompositionLocalOf<SelectionController?> { null }
