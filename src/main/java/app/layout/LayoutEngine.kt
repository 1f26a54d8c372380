/*
 * Turns a tree of document blocks into positioned layout models, each with an outer frame and an
 * inner content frame in pixels. layoutAllNodes walks a block list in order and threads the bottom
 * edge of the last placed block, so layoutNode can put each block one blockSpacing below it.
 * layoutNode picks a builder by block type. Container-like builders call layoutAllNodes again with
 * a narrower width and a shifted x, so nesting shows up only as coordinates. Heights come from
 * BlockMeasurer, DiagramMeasurer and layoutParagraph, and every dp token is converted through the
 * environment's density. The object itself holds no fields between calls.
 */
package app.layout

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.hash.Fnv1a
import app.hash.LayoutIdentity
import app.layout.BlockMeasurer.measureBlock
import app.layout.BlockMeasurer.measureTocEntry
import app.layout.BlockMeasurer.measureNode
import app.layout.BlockMeasurer.measureLineHeight
import app.layout2.BibliographyBlockModel
import app.layout2.LayoutBibliographyEntryGroup
import app.layout2.LayoutBlock
import app.layout2.LayoutColumnGroup
import app.layout2.LayoutColumnsBlockModel
import app.layout2.LayoutDefinitionDescriptionGroup
import app.layout2.LayoutDefinitionListBlockModel
import app.layout2.LayoutDefinitionTermGroup
import app.layout2.LayoutFigureBlockModel
import app.layout2.LayoutFootnoteBlockModel
import app.layout2.LayoutInlineBlockModel
import app.layout2.LayoutInsets
import app.layout2.LayoutListBlockModel
import app.layout2.LayoutListItemGroup
import app.layout2.LayoutRect
import app.layout2.RenderBlockModel
import app.layout2.TabBlockModel as LayoutTabBlockModel
import app.layout2.TabGroup
import app.layout2.TableBlockModel as LayoutTableBlockModel
import app.layout2.LayoutTableCellGroup
import app.layout2.LayoutTableRowGroup
import app.layout2.TocBlockModel as LayoutTocBlockModel
import app.layout2.LayoutTocEntryGroup
import app.layout2.WidgetBlockModel
import app.measure.DiagramMeasurer
import app.tormerio.layoutParagraph
import doc.model.AdmonitionBlockModel
import doc.model.BibliographyDefinitionBlockModel
import doc.model.BlockModel
import doc.model.BlockQuoteBlockModel
import doc.model.BlockWidgetModel
import doc.model.CodeBlockModel
import doc.model.ColumnsLayoutBlockModel
import doc.model.CustomContainerBlockModel
import doc.model.DefinitionDescriptionBlockModel
import doc.model.DefinitionListBlockModel
import doc.model.DefinitionTermBlockModel
import doc.model.DiagramBlockModel
import doc.model.DirectiveBlockModel
import doc.model.FallbackContainerBlockModel
import doc.model.FallbackLeafBlockModel
import doc.model.FigureBlockModel
import doc.model.FootnoteDefinitionBlockModel
import doc.model.HeadingBlockModel
import doc.model.HtmlBlockModel
import doc.model.HtmlContainerBlockModel
import doc.model.HtmlParagraphBlockModel
import doc.model.InlineModel
import doc.model.ListBlockModel
import doc.model.MathBlockModel
import doc.model.PageBreakBlockModel
import doc.model.ParagraphBlockModel
import doc.model.TabBlockModel
import doc.model.TableBlockModel
import doc.model.TextAtom
import doc.model.ThematicBreakBlockModel
import doc.model.TocBlockModel
import layout.size.distributeSizes
import layout.widthWithSpacing
import markdown.renderer.DiagramStateCache
import table.Alignment
import ui.dimens.DimensionTokens

/**
 * Lays out compiled blocks into their [LayoutBlock] models, top to bottom in pixels; children sit
 * inside their parent's content frame.
 */
internal object LayoutEngine {

    /**
     * Lays out [nodes] one below the other from [startY]; returns the blocks and the height they take.
     */
    fun layoutAllNodes(
        nodes: List<BlockModel>,
        startY: Float,
        previousEndY: Float,
        baseMaxWidth: Float,
        env: LayoutEnvironment,
        x: Float = 0f,
    ): Pair<List<LayoutBlock>, Float> {
        // endY starts at previousEndY, so the first node is placed relative to whatever came
        // before. Each mapped node then moves endY to its own bottom. Example: startY 100 and
        // previousEndY 100 put the first node at 100; if it is 30 tall, the second gets
        // previousEndY 130 and lands at 130 + blockSpacing.
        var endY = previousEndY
        val blocks = nodes.map { node ->
            layoutNode(node, startY, endY, baseMaxWidth, env, x).also { endY = it.frame.top + it.frame.height }
        }
        // The height runs from startY to the last bottom, clamped at zero. For an empty list it is
        // previousEndY - startY clamped; every caller here passes equal values, so that case gives
        // 0.
        return blocks to (endY - startY).coerceAtLeast(0f)
    }

    /**
     * Lays out one block at [startY], or one block spacing below [previousEndY] when a block ends
     * below [startY].
     */
    fun layoutNode(
        node: BlockModel,
        startY: Float,
        previousEndY: Float,
        maxWidth: Float,
        env: LayoutEnvironment,
        x: Float = 0f,
    ): LayoutBlock {
        // Example: startY 0, previousEndY 40 and blockSpacing 8 give y = 48. When previousEndY is
        // not below startY, the block sits exactly at startY with no spacing, which is how the
        // first child of a container lands flush on its content top.
        val y = if (previousEndY > startY) previousEndY + env.blockSpacing else startY
        val theme = env.markdownTheme
        return when (node) {
            is ParagraphBlockModel -> paragraph(env, node.identity, node.inline, theme.bodyStyle, x, y, maxWidth)
            is HtmlParagraphBlockModel -> paragraph(
                env, node.identity, node.inline,
                DiagramStateCache.alignedStyle(theme.bodyStyle, node.textAlignment), x, y, maxWidth,
            )
            is HeadingBlockModel -> {
                // numbered returns the same instance when there is no numbering, so the === check
                // tells whether the identity must change.
                val inline = numbered(node)
                // A renumbered heading gets a new layout revision, so cached lines never show the old number.
                val identity = if (inline === node.inline) node.identity
                else node.identity.copy(layoutRevision = inline.identity.contentRevision)
                // The level is clamped into headingStyles, so level 0 uses index 0 and level 9
                // with six styles uses index 5. headingStyles must not be empty, because coerceIn
                // throws when lastIndex (-1) is below 0. Only levels 1 and 2 get a divider.
                paragraph(
                    env, identity, inline,
                    theme.headingStyles[(node.level - 1).coerceIn(0, theme.headingStyles.lastIndex)], x, y, maxWidth,
                    showDivider = node.level <= 2,
                )
            }
            is CodeBlockModel -> widget(env, node, node.widget, x, y, maxWidth)
            is MathBlockModel -> widget(env, node, node.widget, x, y, maxWidth)
            is DiagramBlockModel -> widget(env, node, node.widget, x, y, maxWidth)
            is ListBlockModel -> list(env, node, x, y, maxWidth)
            is TableBlockModel -> table(env, node, x, y, maxWidth)
            is DefinitionListBlockModel -> definitionList(env, node, x, y, maxWidth)
            is FigureBlockModel -> figure(env, node, x, y, maxWidth)
            is FootnoteDefinitionBlockModel -> {
                // Footnote children start flush at y with no insets. The outer frame is at least
                // one body line tall, while the content frame keeps the raw children height, which
                // may be 0. The first child is passed separately from the rest.
                val (children, height) = layoutAllNodes(node.children, y, y, maxWidth, env, x)
                LayoutFootnoteBlockModel(
                    node.identity,
                    LayoutRect(x, y, maxWidth, maxOf(height, measureLineHeight(env, theme.bodyStyle))),
                    LayoutRect(x, y, maxWidth, height),
                    node,
                    children.firstOrNull(),
                    children.drop(1),
                )
            }
            is ColumnsLayoutBlockModel -> columns(env, node, x, y, maxWidth)
            is TabBlockModel -> tabs(env, node, x, y, maxWidth)
            is TocBlockModel -> toc(env, node, x, y, maxWidth)
            is BibliographyDefinitionBlockModel -> bibliography(env, node, x, y, maxWidth)
            is BlockQuoteBlockModel -> container(
                env, node, node.children,
                LayoutInsets(left = env.px(theme.blockQuoteBorderWidth) + env.px(theme.blockQuotePadding)), x, y, maxWidth,
            )
            is AdmonitionBlockModel -> container(env, node, node.children, titledInsets(env, node.children.isNotEmpty()), x, y, maxWidth)
            is CustomContainerBlockModel -> container(
                env, node, node.children,
                titledInsets(env, node.children.isNotEmpty(), node.title.isNotEmpty() || node.type.isNotEmpty()), x, y, maxWidth,
            )
            is DirectiveBlockModel -> container(env, node, node.children, LayoutInsets(), x, y, maxWidth)
            is FallbackContainerBlockModel -> container(env, node, node.children, LayoutInsets(), x, y, maxWidth)
            is HtmlContainerBlockModel -> container(env, node, node.children, LayoutInsets(), x, y, maxWidth)
            is HtmlBlockModel, is PageBreakBlockModel, is ThematicBreakBlockModel, is FallbackLeafBlockModel -> {
                // Leaf blocks have no children, so the frame and the content frame are the same
                // rectangle, with the height taken from measureNode at the full width.
                val frame = LayoutRect(x, y, maxWidth, measureNode(env, node, maxWidth))
                RenderBlockModel(node.identity, frame, frame, node)
            }
        }
    }

    /**
     * Forwards every rendering dependency from env to layoutParagraph. The inline layout epoch
     * serves as the cache key, so a new epoch stops reuse of earlier inline layouts.
     */
    private fun paragraph(
        env: LayoutEnvironment,
        identity: LayoutIdentity,
        inline: InlineModel,
        style: TextStyle,
        x: Float,
        y: Float,
        width: Float,
        showDivider: Boolean = false,
    ): LayoutInlineBlockModel = layoutParagraph(
        identity = identity,
        model = inline,
        style = style,
        x = x,
        y = y,
        width = width,
        theme = env.markdownTheme,
        directiveRegistry = env.compileEnvironment.directiveRegistry,
        mathRenderer = env.mathRenderer,
        density = env.density,
        textMeasurer = env.textMeasurer,
        factory = env.inlineLayoutRuntime,
        cacheKey = env.inlineLayoutEpoch,
        codeTheme = env.codeTheme,
        onLinkClick = env.onLinkClick,
        onFootnoteClick = env.onFootnoteClick,
        showDivider = showDivider,
        layoutDirection = env.layoutDirection,
    )

    /** The heading's text with its outline number ("1.2 ") in front, when it has one. */
    private fun numbered(node: HeadingBlockModel): InlineModel {
        // A null, empty or whitespace-only numbering leaves the heading untouched and returns the
        // original InlineModel instance.
        val numbering = node.numbering
        if (numbering.isNullOrBlank()) return node.inline
        // The numbering text is hashed with the old content revision as seed. The same heading
        // text under a different number therefore gets a different revision, and a different
        // number under the same text does too.
        val identity = node.inline.identity.let {
            it.copy(contentRevision = Fnv1a.hashString(numbering, it.contentRevision))
        }
        // The prefix atom shares the new identity, and a space separates it from the text, e.g.
        // numbering "1.2" becomes the atom "1.2 ".
        return InlineModel(identity, listOf(TextAtom(identity, "$numbering ")) + node.inline.atoms)
    }

    private fun widget(
        env: LayoutEnvironment,
        node: BlockModel,
        widget: BlockWidgetModel,
        x: Float,
        y: Float,
        width: Float,
    ): WidgetBlockModel {
        // Widgets take the full available width. Only their height comes from the measurement,
        // which is also kept on the model for drawing.
        val measurement = DiagramMeasurer.measureDiagram(widget, width, env)
        val frame = LayoutRect(x, y, width, measurement.height)
        return WidgetBlockModel(node.identity, frame, frame, node, widget, measurement)
    }

    /** Container padding plus a title row (and the gap under it when there is a body). */
    private fun titledInsets(env: LayoutEnvironment, hasChildren: Boolean, hasTitle: Boolean = true): LayoutInsets {
        // hasTitle defaults to true, which is what admonitions use. Custom containers pass false
        // when both the title and the type are empty, which drops the title row.
        val title = if (hasTitle) measureLineHeight(env, env.markdownTheme.bodyStyle) else 0f
        // Example: with a title and children, top = containerPaddingVertical + one body line +
        // size12A. Without children the gap is dropped. Without a title only the vertical padding
        // remains.
        val gap = if (hasTitle && hasChildren) env.px(DimensionTokens.size12A) else 0f
        return LayoutInsets(
            left = env.px(DimensionTokens.containerPaddingStart),
            top = env.px(DimensionTokens.containerPaddingVertical) + title + gap,
            right = env.px(DimensionTokens.containerPaddingEnd),
            bottom = env.px(DimensionTokens.containerPaddingVertical),
        )
    }

    private fun container(
        env: LayoutEnvironment,
        node: BlockModel,
        children: List<BlockModel>,
        insets: LayoutInsets,
        x: Float,
        y: Float,
        width: Float,
    ): RenderBlockModel {
        // The content width is clamped at zero so that insets wider than the block never give
        // children a negative width.
        val contentWidth = (width - insets.left - insets.right).coerceAtLeast(0f)
        val contentTop = y + insets.top
        // contentTop is passed as both start and previous end, so the first child sits flush under
        // the top inset and is shifted right by the left inset.
        val (laidOut, height) = layoutAllNodes(children, contentTop, contentTop, contentWidth, env, x + insets.left)
        // Example: insets top 40 and bottom 12 with 100 px of children give an outer height of
        // 152, while the content frame is 100 tall.
        return RenderBlockModel(
            node.identity,
            LayoutRect(x, y, width, insets.top + height + insets.bottom),
            LayoutRect(x + insets.left, contentTop, contentWidth, height),
            node,
            laidOut,
        )
    }

    private fun list(env: LayoutEnvironment, node: ListBlockModel, x: Float, y: Float, width: Float): LayoutListBlockModel {
        // One indent is computed for the whole list from whether any item is a task item and
        // whether it is ordered, so all markers and contents line up.
        val indent = widthWithSpacing(env.density, env.markdownTheme, node.items.any { it.taskListItem }, node.ordered)
        val contentWidth = (width - indent).coerceAtLeast(0f)
        // Tight lists stack items edge to edge; loose lists put one blockSpacing between items.
        val itemSpacing = if (node.tight) 0f else env.blockSpacing
        val line = measureLineHeight(env, env.markdownTheme.bodyStyle)
        var endY = y
        // endY holds the previous item's bottom, including the one-line minimum, so each later
        // item starts itemSpacing below it.
        val items = node.items.mapIndexed { index, item ->
            val top = if (index == 0) y else endY + itemSpacing
            val (children, height) = layoutAllNodes(item.children, top, top, contentWidth, env, x + indent)
            // An empty item still shows its marker on one line.
            val itemHeight = maxOf(height, line)
            // The marker is computed from the position in the list, e.g. startNumber 3 and
            // delimiter "." give "3.", "4.", and so on.
            endY = top + itemHeight
            LayoutListItemGroup(
                item.identity,
                LayoutRect(x, top, width, itemHeight),
                LayoutRect(x + indent, top, contentWidth, height),
                if (node.ordered) "${node.startNumber + index}${node.delimiter}" else "•",
                item.taskListItem,
                item.checked,
                children,
            )
        }
        // For an empty list endY stays at y, so both frames are 0 tall.
        return LayoutListBlockModel(
            node.identity,
            LayoutRect(x, y, width, endY - y),
            LayoutRect(x + indent, y, contentWidth, endY - y),
            node,
            items,
        )
    }

    private fun table(env: LayoutEnvironment, node: TableBlockModel, x: Float, y: Float, width: Float): LayoutTableBlockModel {
        val theme = env.markdownTheme
        val padding = env.px(theme.tableCellPadding)
        val line = measureLineHeight(env, theme.bodyStyle)
        // Column widths are fixed once for the whole table before any row is measured, and every
        // row reuses them.
        val columnWidths = node.measureColumnWidths(env, width)
        var rowTop = y
        val rows = node.rows.map { row ->
            val alignments = row.cells.indices.map { node.columnAlignments.getOrElse(it) { Alignment.ColumnAlignment.DEFAULT } }
            val contentHeight = row.cells.mapIndexed { index, cell ->
                val cellWidth = (columnWidths.getOrElse(index) { 0f } - padding * 2f)
                    .coerceAtLeast(env.px(DimensionTokens.tableCellMinWidth))
                measureBlock(env, cell.inline, tableCellStyle(env, alignments[index], row.isHeader), cellWidth)
            }.fold(line) { a, b -> maxOf(a, b) }
            val rowHeight = contentHeight + padding * 2f
            var cellLeft = x
            // Cells sit left to right at the running sum of the earlier column widths. The content
            // frame is inset by padding on each side and clamped to zero width.
            val cells = row.cells.mapIndexed { index, cell ->
                val cellWidth = columnWidths.getOrElse(index) { 0f }
                LayoutTableCellGroup(
                    cell.identity,
                    LayoutRect(cellLeft, rowTop, cellWidth, rowHeight),
                    LayoutRect(cellLeft + padding, rowTop + padding, (cellWidth - padding * 2f).coerceAtLeast(0f), contentHeight),
                    cell,
                    alignments[index].ordinal,
                    row.isHeader,
                ).also { cellLeft += cellWidth }
            }
            // The row spans the sum of the column widths, which can differ from the available
            // width. The table's outer frame keeps the available width, while its content frame
            // uses the sum.
            val rowFrame = LayoutRect(x, rowTop, columnWidths.sum(), rowHeight)
            rowTop += rowHeight
            LayoutTableRowGroup(row.identity, rowFrame, rowFrame, row.isHeader, cells)
        }
        // A table with no rows still takes one body line.
        val height = if (rows.isEmpty()) line else rowTop - y
        return LayoutTableBlockModel(
            node.identity,
            LayoutRect(x, y, width, height),
            LayoutRect(x, y, columnWidths.sum(), height),
            node,
            columnWidths,
            rows,
        )
    }

    /**
     * Terms and descriptions stack with no blockSpacing between them. Terms are bold body
     * paragraphs at the full width. Descriptions are indented and start definitionDescriptionGap
     * below whatever preceded them.
     */
    private fun definitionList(
        env: LayoutEnvironment,
        node: DefinitionListBlockModel,
        x: Float,
        y: Float,
        width: Float,
    ): LayoutDefinitionListBlockModel {
        val theme = env.markdownTheme
        val indent = env.px(DimensionTokens.definitionDescriptionIndent)
        val gap = env.px(DimensionTokens.definitionDescriptionGap)
        var top = y
        val items = node.items.map { item ->
            when (item) {
                is DefinitionTermBlockModel -> {
                    // The term is laid out at the running top, which then moves down by the
                    // paragraph's full frame height.
                    val inline = paragraph(env, item.identity, item.inline, theme.bodyStyle.copy(fontWeight = FontWeight.Bold), x, top, width)
                    top += inline.frame.height
                    LayoutDefinitionTermGroup(item.identity, inline.frame, inline.contentFrame, item, inline)
                }
                is DefinitionDescriptionBlockModel -> {
                    val contentTop = top + gap
                    val contentWidth = (width - indent).coerceAtLeast(0f)
                    // The description frame covers the gap and the children, and the running top
                    // moves to the bottom of the children.
                    val (children, height) = layoutAllNodes(item.children, contentTop, contentTop, contentWidth, env, x + indent)
                    LayoutDefinitionDescriptionGroup(
                        item.identity,
                        LayoutRect(x, top, width, gap + height),
                        LayoutRect(x + indent, contentTop, contentWidth, height),
                        item,
                        children,
                    ).also { top = contentTop + height }
                }
            }
        }
        // The list takes at least one body line, even when it has no items.
        val frame = LayoutRect(x, y, width, maxOf(top - y, measureLineHeight(env, theme.bodyStyle)))
        return LayoutDefinitionListBlockModel(node.identity, frame, frame, node, items)
    }

    private fun figure(env: LayoutEnvironment, node: FigureBlockModel, x: Float, y: Float, width: Float): LayoutFigureBlockModel {
        // A set image height or width is taken in dp. The width is capped at the available width,
        // and a missing height falls back to figureImageHeight.
        val imageHeight = env.px(node.imageHeight?.dp ?: DimensionTokens.figureImageHeight)
        val imageWidth = node.imageWidth?.let { env.px(it.dp).coerceAtMost(width) } ?: width
        // The caption adds one body line only when it has visible text.
        val captionFrame = if (node.caption.isNotBlank()) {
            LayoutRect(x, y + imageHeight, width, measureLineHeight(env, env.markdownTheme.bodyStyle))
        } else null
        val frame = LayoutRect(x, y, width, imageHeight + (captionFrame?.height ?: 0f))
        return LayoutFigureBlockModel(node.identity, frame, frame, node, LayoutRect(x, y, imageWidth, imageHeight), captionFrame)
    }

    private fun columns(env: LayoutEnvironment, node: ColumnsLayoutBlockModel, x: Float, y: Float, width: Float): LayoutColumnsBlockModel {
        val gap = env.px(DimensionTokens.ColumnGap)
        // The declared column widths and the gap go to distributeSizes, and columns are then
        // indexed by position in its result, so this relies on one width per column.
        val widths = distributeSizes(node.columns.map { it.width }, width, gap)
        var left = x
        val columns = node.columns.mapIndexed { index, column ->
            val columnWidth = widths[index]
            // Every column starts at the same y. left moves past the column and one gap, so
            // columns sit side by side.
            val (children, height) = layoutAllNodes(column.children, y, y, columnWidth, env, left)
            val frame = LayoutRect(left, y, columnWidth, height)
            left += columnWidth + gap
            LayoutColumnGroup(column.identity, frame, frame, column.width, children)
        }
        // The block is as tall as its tallest column, or 0 when there are no columns.
        val frame = LayoutRect(x, y, width, columns.maxOfOrNull { it.frame.height } ?: 0f)
        return LayoutColumnsBlockModel(node.identity, frame, frame, node, columns)
    }

    private fun tabs(env: LayoutEnvironment, node: TabBlockModel, x: Float, y: Float, width: Float): LayoutTabBlockModel {
        // The header row is one body line with tabHeaderPaddingVertical above and below, plus size12A twice.
        val header = measureLineHeight(env, env.markdownTheme.bodyStyle) +
            env.px(DimensionTokens.tabHeaderPaddingVertical) * 2 + env.px(DimensionTokens.size12A) * 2
        val padding = env.px(DimensionTokens.tabContentPadding)
        // The content top is the header height plus one tabContentPadding below y, and the content
        // width loses that padding on both sides.
        val contentTop = y + header + padding
        val contentWidth = (width - padding * 2f).coerceAtLeast(0f)
        // Every tab is laid out at the same place below the header; only one is shown at a time.
        val tabs = node.items.map { item ->
            val (children, height) = layoutAllNodes(item.children, contentTop, contentTop, contentWidth, env, x + padding)
            TabGroup(
                item.identity,
                LayoutRect(x, y + header, width, height + padding * 2f),
                LayoutRect(x + padding, contentTop, contentWidth, height),
                item.title,
                children,
            )
        }
        // Example: tallest tab content 200 with padding 16 gives a tab frame of 232, so the block
        // is header + 232 tall. The content frame uses the tallest content height, 200.
        val frame = LayoutRect(x, y, width, header + (tabs.maxOfOrNull { it.frame.height } ?: 0f))
        val contentFrame = LayoutRect(x + padding, contentTop, contentWidth, tabs.maxOfOrNull { it.contentFrame.height } ?: 0f)
        return LayoutTabBlockModel(node.identity, frame, contentFrame, node, tabs)
    }

    private fun toc(env: LayoutEnvironment, node: TocBlockModel, x: Float, y: Float, width: Float): LayoutTocBlockModel {
        // Level 1 entries have no indent; a level 3 entry is indented by twice tocIndentPerLevel.
        // Levels below 1 are treated like level 1.
        val indentPerLevel = env.px(DimensionTokens.tocIndentPerLevel)
        var top = y
        val entries = node.entries.map { entry ->
            val indent = indentPerLevel * (entry.level - 1).coerceAtLeast(0)
            // The width never goes below tocEntryMinWidth, so deeply nested entries may extend
            // past the block's right edge.
            val entryWidth = (width - indent).coerceAtLeast(env.px(DimensionTokens.tocEntryMinWidth))
            val height = measureTocEntry(env, entry, entryWidth)
            // The stable id is a hash of the entry text with all revisions set to 0, so two
            // entries with the same text share an id.
            LayoutTocEntryGroup(
                LayoutIdentity(Fnv1a.hashString(entry.text), 0L, 0L, 0L),
                LayoutRect(x, top, width, height),
                LayoutRect(x + indent, top, entryWidth, height),
                entry,
            ).also { top += height }
        }
        // Entries stack with no spacing between them, so the block height is the sum of their
        // heights, or 0 when there are none.
        val frame = LayoutRect(x, y, width, top - y)
        return LayoutTocBlockModel(node.identity, frame, frame, node, entries)
    }

    private fun bibliography(
        env: LayoutEnvironment,
        node: BibliographyDefinitionBlockModel,
        x: Float,
        y: Float,
        width: Float,
    ): BibliographyBlockModel {
        val theme = env.markdownTheme
        val line = measureLineHeight(env, theme.bodyStyle)
        // Each entry row is one body line with rowPadding above and below, at the full width.
        val rowPadding = env.px(DimensionTokens.bibliographyEntryPaddingVertical)
        // An empty bibliography takes no space; otherwise a title line comes first.
        var top = if (node.entries.isEmpty()) y else y + measureLineHeight(env, theme.headingStyles.getOrElse(3) { theme.bodyStyle })
        val entries = node.entries.map { entry ->
            LayoutBibliographyEntryGroup(
                LayoutIdentity(Fnv1a.hashString(entry.key), 0L, 0L, 0L),
                LayoutRect(x, top, width, line + rowPadding * 2f),
                LayoutRect(x, top + rowPadding, width, line),
                entry,
            ).also { top += line + rowPadding * 2f }
        }
        val height = if (entries.isEmpty()) 0f else top - y + env.px(DimensionTokens.bibliographyPadding)
        return BibliographyBlockModel(node.identity, LayoutRect(x, y, width, height), LayoutRect(x, y, width, height), node, entries)
    }

    /**
     * Converts dp to pixels with the environment's density. Every DimensionTokens value and theme
     * dimension above goes through this before it is used as a coordinate.
     */
    private fun LayoutEnvironment.px(dp: Dp): Float = with(density) { dp.toPx() }
}
