/*
 * Paints one inline block by turning its placed runs into Compose children and putting each at
 * precomputed pixel offsets. TormeRio.runs supplies the placed runs, and buildPaintItems turns
 * them into paint items: text runs that touch on one line are grouped, and each widget run becomes
 * its own item. The content lambda emits exactly one child per paint item, in list order, and the
 * measure policy relies on that index alignment to give each child fixed constraints and its
 * item's x and y. Text layout results go to the callbacks, together with the runs that the item
 * covers.
 */
package app.markdown.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import app.tormerio.PlacedRun
import app.tormerio.TormeRio
import app.tormerio.resolveTextStyle
import app.layout2.LayoutInlineBlockModel
import app.layout2.TextRun
import app.layout2.WidgetRun
import markdown.inline.PlaceholderId
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Paints an inline block with a single [Layout].
 *
 * - Adjacent text runs on one line become one [BasicText] when the merged text fits
 *   their combined bounds; otherwise each run gets its own [BasicText].
 * - Widget runs show their inline payload content at the positions from [PlacedRun].
 */
@Composable
internal fun PaintInlineLayoutContent(
    block: LayoutInlineBlockModel,
    modifier: Modifier = Modifier,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    onTextItemLayout: ((List<PlacedRun>, TextLayoutResult) -> Unit)? = null,
) {
    val textMeasurer = rememberTextMeasurer()
    // Resolved once per block style; splitIntoRuns resolves the same style, so measuring and
    // painting use matching text settings.
    val textStyle = remember(block.style) { resolveTextStyle(block.style) }
    // Runs are recomputed only when the block's lines or frame change.
    val runs = remember(block.lines, block.frame) {
        TormeRio.runs(block)
    }
    // Paint items depend on the measurer because grouping runs measures the merged text.
    val paintItems = remember(runs, block.style, textMeasurer) {
        buildPaintItems(
            block = block,
            runs = runs,
            style = block.style,
            measurer = textMeasurer,
        )
    }
    val measurePolicy = remember(paintItems, block) {
        // measurables[index] matches paintItems[index] only because the content lambda emits one
        // child per item in the same order.
        MeasurePolicy { measurables, constraints ->
            val placeables = paintItems.mapIndexed { index, item ->
                measurables[index].measure(
                    if (item.width == 0 || item.height == 0) {
                        // If either dimension is zero, both become zero, so a 12×0 item measures
                        // as 0×0.
                        Constraints.fixed(0, 0)
                    } else {
                        // Fixed constraints force the child to exactly the run box; wider text is
                        // cut off by clipToBounds.
                        Constraints.fixed(item.width, item.height)
                    },
                )
            }

            // A fixed width is taken as is; otherwise the frame width is rounded up, for example
            // 100.2 to 101, but not below minWidth.
            val layoutWidth = if (constraints.hasFixedWidth) {
                constraints.maxWidth
            } else {
                ceil(block.frame.width).toInt().coerceAtLeast(constraints.minWidth)
            }
            // Height comes from contentFrame, not frame, and is capped only for a fixed height:
            // 20.4 rounds to 21, then a fixed 18 gives 18.
            val layoutHeight = ceil(block.contentFrame.height)
                .toInt()
                .coerceAtLeast(constraints.minHeight)
                .let { height ->
                    if (constraints.hasFixedHeight) {
                        height.coerceAtMost(constraints.maxHeight)
                    } else {
                        height
                    }
                }
            layout(width = layoutWidth, height = layoutHeight) {
                placeItems(paintItems, placeables)
            }
        }
    }

    Layout(
        content = {
            paintItems.forEach { item ->
                when (item) {
                    is InlineTextPaintItem -> {
                        // The key changes when the item's runs change or when callbacks switch
                        // between absent and present, so the text child is recomposed under a new
                        // identity.
                        key(item.placementHash, onTextLayout != null || onTextItemLayout != null) {
                            BasicText(
                                text = item.text,
                                modifier = Modifier.clipToBounds(),
                                style = textStyle,
                                onTextLayout = if (
                                    onTextLayout == null && onTextItemLayout == null
                                ) {
                                    null
                                } else {
                                    // The same lambda is kept until a callback or the item
                                    // changes.
                                    remember(onTextLayout, onTextItemLayout, item) {
                                        { layout: TextLayoutResult ->
                                            notifyLayout(onTextLayout, onTextItemLayout, item, layout)
                                        }
                                    }
                                },
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                    is InlineWidgetPaintItem -> {
                        key(item.widget.identity.stableId) {
                            val widget = item.widget
                            Box(contentAlignment = Alignment.TopStart) {
                                // With no payload for this id, the Box stays empty, but it is
                                // still emitted so the child count matches paintItems.
                                block.inlinePayloads[widget.id]?.content?.invoke()
                            }
                        }
                    }
                }
            }
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

private fun Placeable.PlacementScope.placeItems(
    paintItems: List<InlinePaintItem>,
    placeables: List<Placeable>,
) {
    // placeables has one entry per paint item, built by the measure policy.
    for (index in paintItems.indices) {
        val item = paintItems[index]
        placeables[index].place(
            x = item.x,
            y = item.y,
        )
    }
}

/** Groups adjacent text runs on the same line into paint items; each widget run becomes its own item. */
private fun buildPaintItems(
    block: LayoutInlineBlockModel,
    runs: List<PlacedRun>,
    style: TextStyle,
    measurer: TextMeasurer,
): List<InlinePaintItem> {
    // Pending text runs that can still merge wait in buffer until a break is found.
    val result = ArrayList<InlinePaintItem>()
    val buffer = ArrayList<PlacedRun>()

    for (run in runs) {
        when (run.layoutRun) {
            is TextRun -> {
                // A run that does not continue the buffered one closes the current group first.
                if (buffer.isNotEmpty() && !canMerge(buffer.last(), run)) {
                    flushRun(buffer, result, style, measurer)
                }
                buffer.add(run)
            }
            is WidgetRun -> {
                // Pending text is flushed before the widget, so the items keep the order of the
                // runs.
                flushRun(buffer, result, style, measurer)
                result += InlineWidgetPaintItem(run)
            }
        }
    }
    // Flushes whatever text group is left at the end.
    flushRun(buffer, result, style, measurer)
    return result
}

/** Keeps the runs as one item when the merged text fits their combined bounds, otherwise one item per run. */
private fun splitIntoRuns(
    runs: List<PlacedRun>,
    style: TextStyle,
    measurer: TextMeasurer,
): List<InlineTextPaintItem> {
    val single = createTextPaintItem(runs)
    // A single run needs no check and is returned as is.
    if (runs.size == 1) return listOf(single)

    // Measures the merged text on one line with unbounded width, the same way BasicText paints it.
    val measured = measurer.measure(
        text = single.text,
        style = resolveTextStyle(style),
        softWrap = false,
        maxLines = 1,
        constraints = Constraints(maxWidth = Int.MAX_VALUE),
    )
    // A 1 px slack is allowed in each direction: runs spanning 40 px still merge if the text
    // measures 41, but split at 42.
    val fitsMeasured = measured.size.width <= single.width + 1 &&
        measured.size.height <= single.height + 1
    return if (fitsMeasured) {
        listOf(single)
    } else {
        // Otherwise each run falls back to its own item with its own box.
        runs.map { createTextPaintItem(listOf(it)) }
    }
}

/**
 * Expects a non-empty list. The box starts at the first run and extends to the largest right and
 * bottom edges: runs at x 10 w 20 and x 30 w 15 give width 35.
 */
private fun createTextPaintItem(runs: List<PlacedRun>): InlineTextPaintItem {
    val first = runs.first()
    val text = combineText(runs)
    var right = first.x + first.width
    var bottom = first.y + first.height
    for (index in 1 until runs.size) {
        val run = runs[index]
        if (run.x + run.width > right) right = run.x + run.width
        if (run.y + run.height > bottom) bottom = run.y + run.height
    }
    return InlineTextPaintItem(
        placements = runs.toList(),
        text = text,
        x = first.x,
        y = first.y,
        width = (right - first.x).coerceAtLeast(0),
        height = (bottom - first.y).coerceAtLeast(0),
    )
}

/**
 * The casts hold because only TextRun placements are put in the buffer.
 */
private fun combineText(runs: List<PlacedRun>): AnnotatedString {
    if (runs.size == 1) return (runs.first().layoutRun as TextRun).text
    val builder = AnnotatedString.Builder()
    for (run in runs) {
        builder.append((run.layoutRun as TextRun).text)
    }
    return builder.toAnnotatedString()
}

private fun flushRun(
    buffer: ArrayList<PlacedRun>,
    result: ArrayList<InlinePaintItem>,
    style: TextStyle,
    measurer: TextMeasurer,
) {
    // Flushing an empty buffer, such as before a leading widget, adds nothing.
    if (buffer.isEmpty()) return
    result += splitIntoRuns(buffer, style, measurer)
    // Clearing is fine because createTextPaintItem stores a copy made with toList.
    buffer.clear()
}

private fun notifyLayout(
    onTextLayout: ((TextLayoutResult) -> Unit)?,
    onTextItemLayout: ((List<PlacedRun>, TextLayoutResult) -> Unit)?,
    item: InlinePaintItem,
    layout: TextLayoutResult,
) {
    onTextLayout?.invoke(layout)
    // The cast holds because this is only wired up for text items.
    onTextItemLayout?.invoke((item as InlineTextPaintItem).placements, layout)
}

private fun canMerge(previous: PlacedRun, next: PlacedRun): Boolean {
    val previousRight = previous.x + previous.width
    // Runs merge only when they are consecutive on the same line and baseline row, with a gap of
    // at most 1 px: a run ending at 30 joins a next run at x 31, not one at 32.
    return previous.lineIndex == next.lineIndex &&
        previous.runIndex + 1 == next.runIndex &&
        previous.y == next.y &&
        abs(next.x - previousRight) <= 1
}
