/*
 * Paints the less common block kinds, several of them in two forms: laid-out blocks and plain
 * models. Callers pass painters for nested blocks, so these functions only arrange the children
 * and never decide how a child is drawn. Both footnote forms go through one private row that shows
 * the number, the content and a back link. While the row is composed, it registers a
 * bring-into-view requester with the footnote navigation store under the footnote's label.
 */
package app.markdown.block

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.layout2.LayoutBlock
import app.layout2.LayoutDefinitionDescriptionGroup
import app.layout2.LayoutDefinitionListBlockModel
import app.layout2.LayoutDefinitionTermGroup
import app.layout2.LayoutFootnoteBlockModel
import app.layout2.TocBlockModel as LayoutTocBlockModel
import doc.model.BlockModel
import doc.model.DefinitionDescriptionBlockModel
import doc.model.DefinitionListBlockModel
import doc.model.DefinitionTermBlockModel
import doc.model.FootnoteDefinitionBlockModel
import doc.model.HtmlBlockModel
import doc.model.TocEntryBlockModel
import markdown.inline.InlineLayoutBlockText
import markdown.renderer.LocalFootnoteNavigationState
import markdown.renderer.LocalMarkdownTheme
import markdown.renderer.LocalOnFootnoteBackClick

/**
 * Definition lists, tables of contents, footnote definitions and raw HTML blocks.
 */
internal object MiscRenderers {
    /** Terms are painted by [blocks]; descriptions are indented by the list indent. */
    @Composable
    fun renderDefinitionListLayoutBlock(
        block: LayoutDefinitionListBlockModel,
        blocks: @Composable (LayoutBlock) -> Unit,
        children: @Composable (List<LayoutBlock>) -> Unit,
        modifier: Modifier = Modifier,
    ) {
        val theme = LocalMarkdownTheme.current
        // Items are spaced at half the block spacing, so each term stays close to its
        // descriptions.
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(theme.blockSpacing / 2)) {
            // Items are a flat sequence of term groups and description groups, painted in their
            // given order. An item of any other type paints nothing.
            block.items.forEach { item ->
                when (item) {
                    is LayoutDefinitionTermGroup -> blocks(item.inline)
                    is LayoutDefinitionDescriptionGroup ->
                        Column(modifier = Modifier.padding(start = theme.listIndent)) { children(item.children) }
                }
            }
        }
    }

    /** Terms are bold; descriptions are indented by the list indent. */
    @Composable
    fun renderDefinitionListBlock(
        block: DefinitionListBlockModel,
        children: @Composable (List<BlockModel>) -> Unit,
        modifier: Modifier = Modifier,
    ) {
        val theme = LocalMarkdownTheme.current
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(theme.blockSpacing / 2)) {
            // Terms are drawn here directly in bold body style. Only descriptions go through the
            // children painter.
            block.items.forEach { item ->
                when (item) {
                    is DefinitionTermBlockModel ->
                        InlineLayoutBlockText(model = item.inline, style = theme.bodyStyle.copy(fontWeight = FontWeight.Bold))
                    is DefinitionDescriptionBlockModel ->
                        Column(modifier = Modifier.padding(start = theme.listIndent)) { children(item.children) }
                }
            }
        }
    }

    /** The same entry list the model path paints: indented by level, in the link colour. */
    @Composable
    fun renderTocLayoutBlock(block: LayoutTocBlockModel, modifier: Modifier = Modifier) {
        // An empty entry list returns before any column is emitted, so an empty table of contents
        // takes no space.
        if (block.entries.isEmpty()) return
        val theme = LocalMarkdownTheme.current
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(theme.blockSpacing / 2)) {
            block.entries.forEach { group ->
                val entry: TocEntryBlockModel = group.entry
                // Entries are plain text with no click handling. Level 2 is prefixed by two
                // spaces, and level 1 or below by none.
                Text(
                    text = "  ".repeat((entry.level - 1).coerceAtLeast(0)) + "• " + entry.text,
                    style = theme.bodyStyle,
                    color = theme.linkColor,
                )
            }
        }
    }

    /** The number, the first child beside it, the other children below, and a back link. */
    @Composable
    fun renderFootnoteLayoutBlock(
        block: LayoutFootnoteBlockModel,
        blocks: @Composable (LayoutBlock) -> Unit,
        children: @Composable (List<LayoutBlock>) -> Unit,
        modifier: Modifier = Modifier,
    ) {
        // The lead child may be null, and then only the trailing children are painted in the
        // content column.
        FootnoteRow(block.block, modifier) {
            block.leadChild?.let { blocks(it) }
            children(block.trailingChildren)
        }
    }

    /**
     * The children are split into the first one and the rest. The blocks painter gets a list of at
     * most one block, and the children painter is called only when there are two or more, so a
     * one-child footnote never composes it.
     */
    @Composable
    fun renderFootnoteDefinitionBlock(
        block: FootnoteDefinitionBlockModel,
        modifier: Modifier = Modifier,
        blocks: @Composable (List<BlockModel>) -> Unit,
        children: @Composable (List<BlockModel>) -> Unit,
    ) {
        FootnoteRow(block, modifier) {
            blocks(block.children.take(1))
            if (block.children.size > 1) children(block.children.drop(1))
        }
    }

    /** Raw HTML is shown as its source text. */
    @Composable
    fun renderHtmlBlock(model: HtmlBlockModel, modifier: Modifier = Modifier) {
        val theme = LocalMarkdownTheme.current
        // Only trailing newlines are removed, so leading blank lines and inner line breaks stay in
        // the shown text.
        Text(
            text = model.html.trimEnd('\n'),
            modifier = modifier,
            style = theme.codeBlockStyle.copy(color = theme.blockQuoteTextColor),
        )
    }

    @Composable
    private fun FootnoteRow(
        block: FootnoteDefinitionBlockModel,
        modifier: Modifier,
        content: @Composable () -> Unit,
    ) {
        val theme = LocalMarkdownTheme.current
        val onBackClick = LocalOnFootnoteBackClick.current
        val store = LocalFootnoteNavigationState.current
        // The requester is remembered, so the instance added to the store is the same one removed
        // on dispose.
        val requester = remember { BringIntoViewRequester() }
        // The effect is keyed by label. When the label changes, the old registration is removed
        // before the new one is added. With a null store, both steps are skipped.
        DisposableEffect(block.label) {
            store?.addListener(block.label, requester)
            onDispose { store?.removeListener(block.label, requester) }
        }
        // The requester is attached to the whole row, so a request brings the number, the content
        // and the back link into view together.
        Row(modifier = modifier.fillMaxWidth().bringIntoViewRequester(requester)) {
            // The number is drawn at 0.875 of the body font size, in a box as wide as the list
            // indent. With a 16 sp body, that is 14 sp.
            Text(
                text = "${block.index}.",
                modifier = Modifier.width(theme.listIndent),
                style = theme.bodyStyle.copy(fontSize = theme.bodyStyle.fontSize * 0.875f),
            )
            Column(modifier = Modifier.weight(1f)) { content() }
            // The back link returns the reader to the reference of this footnote.
            Text(
                text = "\u21A9",
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clickable { onBackClick?.invoke(block.label) },
                style = theme.bodyStyle.copy(color = theme.linkColor),
            )
        }
    }
}
