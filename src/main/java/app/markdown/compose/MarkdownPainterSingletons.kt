/*
 * Holds fixed composable lambda instances for painting layout blocks: one paints a single nullable
 * block inside a Box, one paints a list of blocks in a full-width column, and two draw nothing.
 */
package app.markdown.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.layout2.LayoutBlock
import markdown.renderer.LocalMarkdownTheme

internal object MarkdownPainterSingletons {
    /**
     * A null block produces no UI at all, not even an empty Box.
     */
    val blockLambda: @Composable (LayoutBlock?) -> Unit = { block ->
        if (block != null) {
            Box {
                paintBlock(block)
            }
        }
    }

    /**
     * The gap between blocks is read from LocalMarkdownTheme when composed, so it follows
     * whichever theme is provided above the caller.
     */
    val listLambda: @Composable (List<LayoutBlock>) -> Unit = { blocks ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing),
        ) {
            paintLayoutBlockChildren(blocks)
        }
    }

    val emptyLambda: @Composable () -> Unit = {}

    val spacerLambda: @Composable () -> Unit = {}
}
