/*
 * Paints markdown lists from laid-out blocks and from plain models, and both paths share one row
 * composable. On the layout path the marker text and the indent come from the layout pass. On the
 * model path the marker is computed here and the indent is the theme's list indent. Each row puts
 * the marker, or a task check box, in a fixed-width box before a column that holds the item's
 * children, which the caller paints. Tight lists get no gap between items, and loose lists use the
 * theme block spacing.
 */
package app.markdown.block

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.layout2.LayoutBlock
import app.layout2.LayoutListBlockModel
import doc.model.BlockModel
import doc.model.ListBlockModel
import markdown.renderer.LocalMarkdownTheme

/**
 * Renders a laid-out list: one row per item with its marker (or task check box) in the indent the
 * layout reserved, and the item's children painted by [childPainter].
 */
@Composable
internal fun renderListLayoutBlock(
    block: LayoutListBlockModel,
    childPainter: @Composable (List<LayoutBlock>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val theme = LocalMarkdownTheme.current
    val density = LocalDensity.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(if (block.block.tight) 0.dp else theme.blockSpacing),
    ) {
        // Items are keyed by stable id, so a row's state follows its item when items are inserted,
        // removed or reordered.
        block.items.forEach { item ->
            key(item.identity.stableId) {
                // The indent is the pixel gap between the item frame's left edge and its content
                // frame's left edge, converted to dp. With frame.left 40 and contentFrame.left 88
                // at density 2, this gives 24 dp.
                val indent = with(density) { (item.contentFrame.left - item.frame.left).toDp() }
                RenderListItemRow(item.markerText, item.taskListItem, item.checked, indent) {
                    childPainter(item.children)
                }
            }
        }
    }
}

/**
 * Renders a list model: markers are counted from startNumber with the list's delimiter for
 * ordered lists, a bullet otherwise.
 */
@Composable
fun renderListBlock(
    block: ListBlockModel,
    childPainterModel: @Composable (List<BlockModel>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val theme = LocalMarkdownTheme.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(if (block.tight) 0.dp else theme.blockSpacing),
    ) {
        block.items.forEachIndexed { index, item ->
            key(item.identity.stableId) {
                // With startNumber 3 and delimiter ")", the third item (index 2) gets "5)".
                // Unordered lists get the same bullet at every nesting level.
                val marker = if (block.ordered) "${block.startNumber + index}${block.delimiter}" else "•"
                // Every item here uses the theme's fixed list indent, unlike the layout path,
                // where the layout measures each item's indent.
                RenderListItemRow(marker, item.taskListItem, item.checked, theme.listIndent) {
                    childPainterModel(item.children)
                }
            }
        }
    }
}

/**
 * The marker box is exactly indent wide, so the content column starts at the same x for every row
 * that shares an indent. The 6 dp end padding keeps the right-aligned marker off the content.
 */
@Composable
private fun RenderListItemRow(
    marker: String,
    taskListItem: Boolean,
    checked: Boolean,
    indent: Dp,
    content: @Composable () -> Unit,
) {
    val theme = LocalMarkdownTheme.current
    Row(modifier = Modifier.fillMaxWidth()) {
        // The marker sits right-aligned in the indent, a little before the content.
        Box(
            modifier = Modifier.width(indent).padding(end = 6.dp),
            contentAlignment = Alignment.TopEnd,
        ) {
            // A task item shows the check box in place of its marker, so the marker text is not
            // drawn.
            if (taskListItem) {
                TaskCheckBox(checked)
            } else {
                Text(text = marker, style = theme.bodyStyle.copy(color = theme.listBulletColor))
            }
        }
        // The weight gives the content column all the width left after the marker box.
        Column(modifier = Modifier.weight(1f)) { content() }
    }
}

/** A read-only check box, drawn in the theme's task colours. */
@Composable
private fun TaskCheckBox(checked: Boolean) {
    val theme = LocalMarkdownTheme.current
    // A checked box is filled with its colour and shows a white tick. An unchecked box is only
    // outlined.
    val color = if (checked) theme.taskCheckedColor else theme.taskUncheckedColor
    // The toggleable state is exposed to accessibility, but the box has no click handler, so it
    // reports a state that cannot be changed here.
    Box(
        modifier = Modifier
            .padding(top = 4.dp)
            .size(16.dp)
            .border(1.5.dp, color, RoundedCornerShape(3.dp))
            .background(if (checked) color else Color.Transparent, RoundedCornerShape(3.dp))
            .semantics { toggleableState = ToggleableState(checked) },
        contentAlignment = Alignment.Center,
    ) {
        // The line height equals the font size, so the 12 sp tick sits centred in the 16 dp box
        // without extra leading.
        if (checked) Text(text = "✓", color = Color.White, fontSize = 12.sp, lineHeight = 12.sp)
    }
}
