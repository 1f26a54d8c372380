/*
 * Renders a list of columns as one horizontal row, with separate entry points for two column model
 * types. Both entry points reduce each column to a pair of its declared width string and a
 * composable that renders that column's children. The shared row layout gets fixed widths from
 * distributeSizes, using those strings, the available width and a gap token. It then measures each
 * child at its width and places the children left to right. The row's height is the tallest
 * child's height, clamped to the incoming constraints.
 */
package app.markdown.block

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import doc.model.BlockModel
import doc.model.ColumnsLayoutBlockModel
import app.layout2.LayoutBlock
import app.layout2.LayoutColumnsBlockModel
import layout.size.distributeSizes
import ui.dimens.DimensionTokens
import kotlin.math.roundToInt

@Composable
fun RenderColumnsLayoutBlockModel(
    model: ColumnsLayoutBlockModel,
    renderChildren: @Composable (List<BlockModel>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty column list renders nothing, not even an empty row.
    if (model.columns.isEmpty()) return
    val cells = model.columns.map { column ->
        column.width to (@Composable { renderChildren(column.children) })
    }
    RenderColumnsRow(columns = cells, modifier = modifier)
}

@Composable
internal fun RenderColumnsLayoutGroupModel(
    model: LayoutColumnsBlockModel,
    renderChildren: @Composable (List<LayoutBlock>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same empty-list rule as the document-model variant above.
    if (model.columns.isEmpty()) return
    val cells = model.columns.map { column ->
        column.width to (@Composable { renderChildren(column.children) })
    }
    RenderColumnsRow(columns = cells, modifier = modifier)
}

@Composable
private fun RenderColumnsRow(
    columns: List<Pair<String?, @Composable () -> Unit>>,
    modifier: Modifier = Modifier,
) {
    // Each column is wrapped in its own Box, so the measurables line up one-to-one, by index, with
    // the entries of columns.
    Layout(
        content = {
            columns.forEach { (_, content) ->
                Box { content() }
            }
        },
        modifier = modifier.fillMaxWidth(),
        measurePolicy = remember(columns) {
            // remember keyed on columns rebuilds this policy whenever the list is not equal to the
            // previous key.
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    // When the width is unbounded, minWidth is used instead, and it may be zero,
                    // which leaves distributeSizes no space to share.
                    val availableWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
                    val gap = DimensionTokens.ColumnGap.roundToPx()
                    // Each column gets a fixed width derived from its declared size and the shared gap.
                    val widths = distributeSizes(columns.map { it.first.orEmpty() }, availableWidth.toFloat(), gap.toFloat())
                    val placeables = measurables.mapIndexed { index, measurable ->
                        val width = widths.getOrElse(index) { 0f }.roundToInt().coerceAtLeast(0)
                        measurable.measure(
                            Constraints(
                                minWidth = width,
                                maxWidth = width,
                                minHeight = 0,
                                maxHeight = constraints.maxHeight,
                            ),
                        )
                    }
                    // With no children, the height falls back to minHeight; children of height 40
                    // and 90 under a maxHeight of 80 give 80.
                    val height = (placeables.maxOfOrNull { it.height } ?: constraints.minHeight)
                        .coerceIn(constraints.minHeight, constraints.maxHeight)
                    // The reported width is always availableWidth, whatever the placed widths add
                    // up to.
                    return layout(availableWidth, height) {
                        var x = 0
                        placeables.forEach { placeable ->
                            placeable.place(x, 0)
                            // The gap is added after every column, so widths 100 and 150 with a
                            // gap of 8 place the columns at x 0 and 108.
                            x += placeable.width + gap
                        }
                    }
                }
            }
        },
    )
}
