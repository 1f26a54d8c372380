/*
 * Renders a tabbed block for either of two models: each public function maps its items into
 * id-and-title headers and hands them to one shared container. The container keeps the selected
 * tab's stable id in remembered state and works out the index from it on every composition. It
 * draws a clickable header row and passes that index back to a lambda, which renders the matching
 * item's children. Because selection follows the id rather than the position, it stays on the same
 * tab when items move.
 */
package app.markdown.block

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.layout2.LayoutBlock
import app.layout2.TabBlockModel as LayoutTabBlockModel
import doc.model.BlockModel
import doc.model.TabBlockModel
import ui.dimens.DimensionTokens
import markdown.renderer.LocalMarkdownTheme

@Composable
fun RenderTabBlockModel(
    model: TabBlockModel,
    renderChildren: @Composable (List<BlockModel>) -> Unit,
    modifier: Modifier = Modifier
) {
    // This early return is required because the container calls tabs.first(), which throws on an
    // empty list.
    if (model.items.isEmpty()) return

    val tabs = model.items.map { item ->
        TabHeader(item.identity.stableId, item.title)
    }

    RenderTabContainer(tabs, modifier) { selectedIndex ->
        val currentItem = model.items.getOrNull(selectedIndex)
        // The index is at least 0 and below the header count. Headers are mapped one-to-one from
        // items, so this null check only guards the lookup.
        if (currentItem != null) {
            renderChildren(currentItem.children)
        }
    }
}

@Composable
fun RenderTabLayoutBlockModel(
    model: LayoutTabBlockModel,
    renderChildren: @Composable (List<LayoutBlock>) -> Unit,
    modifier: Modifier = Modifier
) {
    // This has the same purpose as the empty check above: it keeps tabs.first() in the container
    // from throwing.
    if (model.tabs.isEmpty()) return

    val tabs = model.tabs.map { tab ->
        TabHeader(tab.identity.stableId, tab.title)
    }

    RenderTabContainer(tabs, modifier) { selectedIndex ->
        val currentTab = model.tabs.getOrNull(selectedIndex)
        if (currentTab != null) {
            renderChildren(currentTab.children)
        }
    }
}

@Composable
private fun RenderTabContainer(
    tabs: List<TabHeader>,
    modifier: Modifier = Modifier,
    content: @Composable (selectedTabIndex: Int) -> Unit
) {
    val theme = LocalMarkdownTheme.current
    // The remember call has no key, so the first tab's id is read only on first composition. Later
    // changes to tabs keep the stored id.
    var selectedTabId by remember { mutableLongStateOf(tabs.first().stableId) }
    // Example: for ids [7, 9] with 9 selected, the index is 1. If 9 is removed, indexOfFirst gives
    // -1, which is coerced to 0, so the first tab shows in this same frame.
    val selectedIndex = tabs.indexOfFirst { it.stableId == selectedTabId }.coerceAtLeast(0)
    // The selected tab is no longer in the list: fall back to the first tab
    if (tabs.none { it.stableId == selectedTabId }) {
        // The state is written in SideEffect, after composition is applied, rather than during it.
        // The next recomposition then stores the first tab's id.
        SideEffect { selectedTabId = tabs.first().stableId }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(theme.codeBlockBackground),
        verticalArrangement = Arrangement.Top
    ) {
        // Tab header row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(theme.tableHeaderBackground)
                .padding(horizontal = 4.dp)
        ) {
            tabs.forEachIndexed { index, tab ->
                val isSelected = index == selectedIndex
                val textColor = if (isSelected) {
                    theme.linkColor
                } else {
                    Color.Gray
                }

                Box(
                    modifier = Modifier
                        .clickable {
                            // The id is stored instead of the index, so the choice stays with this
                            // tab if the list shifts.
                            selectedTabId = tab.stableId
                        }
                        .padding(
                            horizontal = DimensionTokens.size8A,
                            vertical = DimensionTokens.tabHeaderPaddingVertical
                        )
                ) {
                    Text(
                        text = tab.title,
                        style = theme.bodyStyle.copy(
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                            color = textColor
                        )
                    )
                }
            }
        }

        // Content of the selected tab
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DimensionTokens.tabContentPadding)
        ) {
            // The index is passed to the lambda, which looks up the item by position in the list
            // the headers were mapped from.
            content(selectedIndex)
        }
    }
}
