/*
 * Estimates the pixel height of document blocks at a given width, before or apart from real
 * drawing. measureNode picks a rule per block type. Inline text goes through measureBlock, which
 * lays the text out with the shared inline layout runtime and reads the height back. Other blocks
 * use the height of one line of a style, fixed dimension tokens, or a direct TextMeasurer call.
 * Tables, definition lists and TOCs add up the heights of their rows or items, and definition
 * descriptions call measureNode again at a narrower width. Dp and sp values become pixels through
 * env.density, so every result is in pixels.
 */
package app.layout

import app.hash.Fnv1a
import app.hash.LayoutIdentity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import doc.model.BibliographyDefinitionBlockModel
import doc.model.BlockModel
import doc.model.DefinitionDescriptionBlockModel
import doc.model.DefinitionListBlockModel
import doc.model.DefinitionTermBlockModel
import doc.model.FallbackLeafBlockModel
import doc.model.FigureBlockModel
import doc.model.HeadingBlockModel
import doc.model.HtmlBlockModel
import doc.model.HtmlParagraphBlockModel
import doc.model.InlineModel
import doc.model.PageBreakBlockModel
import doc.model.ParagraphBlockModel
import doc.model.TabBlockModel
import doc.model.TableBlockModel
import doc.model.TextAtom
import doc.model.ThematicBreakBlockModel
import doc.model.TocBlockModel
import doc.model.TocEntryBlockModel
import markdown.renderer.DiagramStateCache
import table.Alignment
import ui.dimens.DimensionTokens

internal object BlockMeasurer {
    /**
     * Estimate text rendering size.
     */
    internal fun measureBlock(
        env: LayoutEnvironment, 
        block: InlineModel, 
        style: TextStyle, 
        maxWidth: Float
    ): Float {
        // A width of zero or less returns 0 before any node is created, so the layout runtime
        // never sees a collapsed width.
        if (maxWidth <= 0f) return 0f
        // The node gets everything that affects inline rendering: the theme, the directive
        // registry, the link and footnote callbacks, math, density, the measurer and the code
        // theme, all tied to the current inline layout epoch.
        val node = env.inlineLayoutRuntime.createNode(
            block,
            style,
            env.inlineLayoutEpoch,
            env.markdownTheme,
            env.compileEnvironment.directiveRegistry,
            env.onLinkClick,
            env.onFootnoteClick,
            env.mathRenderer,
            env.density,
            env.textMeasurer,
            env.codeTheme
        )
        // The node is laid out under the block's own identity and the same epoch at maxWidth, and
        // the height of that layout is the result.
        val layout = env.inlineLayoutRuntime.createBlock(
            block.identity,
            node,
            style,
            env.inlineLayoutEpoch,
            env.density,
            env.textMeasurer,
            maxWidth,
            Int.MAX_VALUE
        )
        return layout.heightPx
    }

    /**
     * Estimate rendering size for various [BlockModel] subclasses.
     */
    internal fun measureNode(
        env: LayoutEnvironment, 
        block: BlockModel, 
        maxWidth: Float
    ): Float {
        val theme = env.markdownTheme
        return when (block) {
            is ParagraphBlockModel -> measureBlock(env, block.inline, theme.bodyStyle, maxWidth)
            is HtmlParagraphBlockModel -> measureBlock(env, block.inline, DiagramStateCache.alignedStyle(theme.bodyStyle, block.textAlignment), maxWidth)
            is HeadingBlockModel -> {
                // Heading level 1 maps to index 0. Levels below 1 clamp to the first style, and
                // levels beyond the list use the last one, so with 6 styles level 9 uses index 5.
                val style = theme.headingStyles[(block.level - 1).coerceIn(0, theme.headingStyles.lastIndex)]
                val headingTextHeight = measureBlock(env, block.inline, style, maxWidth)
                // Only levels 1 and 2 reserve room for the underline, a headingDividerSpacing gap plus the divider
                // thickness.
                val underlineHeight = if (block.level <= 2) {
                    with(env.density) { DimensionTokens.headingDividerSpacing.toPx() } + with(env.density) { theme.dividerThickness.toPx() }
                } else 0f
                headingTextHeight + underlineHeight
            }
            is TableBlockModel -> measureTable(env, block, maxWidth)
            is DefinitionListBlockModel -> measureDefinitionList(env, block, maxWidth)
            is TocBlockModel -> measureToc(env, block, maxWidth)

            is HtmlBlockModel -> {
                // Raw HTML is measured as monospace code-block text. Trailing newlines are dropped
                // so they do not count as extra empty lines.
                val trimmed = block.html.trimEnd('\n')
                // The width is floored at 1, so a zero or negative maxWidth still gives a positive
                // width bound.
                val layout = env.textMeasurer.measure(
                    trimmed,
                    theme.codeBlockStyle.copy(fontFamily = FontFamily.Monospace),
                    constraints = Constraints(maxWidth = maxWidth.toInt().coerceAtLeast(1))
                )
                layout.size.height.toFloat()
            }

            is BibliographyDefinitionBlockModel -> {
                // With no entries nothing is shown, and even the heading line is left out.
                if (block.entries.isEmpty()) return 0f
                // For n entries this is n body lines, n × 2 of bibliographyEntryPaddingVertical, one bibliographyPadding, and one line in
                // heading style 3 or body. With 3 entries that is 3 lines, 6 of bibliographyEntryPaddingVertical, one bibliographyPadding and
                // one heading line.
                block.entries.size.toFloat() * measureLineHeight(env, theme.bodyStyle) +
                        (with(env.density) { DimensionTokens.bibliographyPadding.toPx() } +
                                with(env.density) { DimensionTokens.bibliographyEntryPaddingVertical.toPx() } * block.entries.size * 2) +
                        measureLineHeight(env, theme.headingStyles.getOrElse(3) { theme.bodyStyle })
            }

            is FigureBlockModel -> {
                // An explicit image height is converted. Otherwise a fixed figureImageHeight placeholder height
                // is used.
                val imageHeight = if (block.imageHeight != null) with(env.density) { block.imageHeight.dp.toPx() } else with(env.density) {
                    DimensionTokens.figureImageHeight.toPx() }
                // A caption adds exactly one body line, whatever its length, because its wrapping
                // is not measured.
                val captionHeight = if (block.caption.isNotBlank()) measureLineHeight(env, theme.bodyStyle) else 0f
                imageHeight + captionHeight
            }
            is PageBreakBlockModel -> {
                // The label is measured at a fixed 10sp and does not follow the theme.
                val text = "— Page Break —"
                // This uses one line with unbounded width so the label never wraps. Room of pageBreakPaddingVertical is
                // added above and below.
                val metrics = env.textMeasurer.measure(
                    text,
                    TextStyle(fontSize = 10.sp),
                    softWrap = false,
                    maxLines = 1,
                    constraints = Constraints(maxWidth = Int.MAX_VALUE)
                )
                metrics.size.height.toFloat() + with(env.density) { DimensionTokens.pageBreakPaddingVertical.toPx() } * 2
            }
            is ThematicBreakBlockModel -> with(env.density) { theme.dividerThickness.toPx() }
            is TabBlockModel -> {
                val heading = measureLineHeight(env, theme.bodyStyle)
                // The tab header counts tabHeaderPaddingVertical twice and size12A twice, on top
                // of one body line for the tab text.
                val tabHeader = with(env.density) { DimensionTokens.tabHeaderPaddingVertical.toPx() } * 2 + with(env.density) { DimensionTokens.size12A.toPx() } * 2
                heading + tabHeader
            }
            is FallbackLeafBlockModel -> 0f

            else -> measureLineHeight(env, theme.bodyStyle)
        }
    }

    /**
     * A row's height is its tallest cell plus padding, and the table's height is the sum of all
     * rows. Gaps between rows and borders are not added.
     */
    private fun measureTable(
        env: LayoutEnvironment, 
        table: TableBlockModel, 
        maxWidth: Float
    ): Float {
        val theme = env.markdownTheme
        // A table with no rows still takes one body line.
        if (table.rows.isEmpty()) return measureLineHeight(env, theme.bodyStyle)

        // Only columnCount columns are visited. A row with fewer cells skips the missing ones, and
        // cells beyond columnCount are ignored.
        val columnCount = table.effectiveMaxColumns()
        // The cell padding is doubled to cover both sides.
        val cellPadding = with(env.density) { theme.tableCellPadding.toPx() } * 2f
        val columnWidths = table.measureColumnWidths(env, maxWidth)

        return table.rows.sumOf { row ->
            var rowHeight = measureLineHeight(env, theme.bodyStyle) + cellPadding
            for (colIndex in 0 until columnCount) {
                val cell = row.cells.getOrNull(colIndex) ?: continue
                val columnAlignment = table.columnAlignments.getOrElse(colIndex) { Alignment.ColumnAlignment.DEFAULT }
                val cellStyle = tableCellStyle(env, columnAlignment, row.isHeader)
                // A missing column width falls to 0 minus padding, which the tableCellMinWidth floor then lifts.
                val cellWidth = columnWidths.getOrElse(colIndex) { 0f } - cellPadding
                // For example, a 100px column with 8px padding on each side leaves 84px, unless
                // the floor is higher.
                val contentWidth = cellWidth.coerceAtLeast(with(env.density) { DimensionTokens.tableCellMinWidth.toPx() })
                val cellContentHeight = measureBlock(env, cell.inline, cellStyle, contentWidth)
                // Padding is added back to the content height before it is compared with the row's
                // current height.
                rowHeight = maxOf(rowHeight, cellContentHeight + cellPadding)
            }
            // sumOf is given Doubles here, and the total is turned back into a Float at the end.
            rowHeight.toDouble()
        }.toFloat()
    }

    private fun measureDefinitionList(
        env: LayoutEnvironment, 
        section: DefinitionListBlockModel, 
        maxWidth: Float
    ): Float {
        val theme = env.markdownTheme
        // Descriptions are indented by definitionDescriptionIndent and preceded by a definitionDescriptionGap gap. Terms use the bold body
        // style.
        val indent = with(env.density) { DimensionTokens.definitionDescriptionIndent.toPx() }
        val gap = with(env.density) { DimensionTokens.definitionDescriptionGap.toPx() }
    
        // Terms and descriptions are stacked one after another. The total is floored at one body
        // line, so an empty list still takes a line.
        return section.items.sumOf { item ->
            when (item) {
                is DefinitionTermBlockModel -> measureBlock(
                    env, 
                    item.inline, 
                    theme.bodyStyle.copy(fontWeight = FontWeight.Bold), 
                    maxWidth
                ).toDouble()
                is DefinitionDescriptionBlockModel -> {
                    // The indent can use up the whole width. At 0px, text children measure as 0
                    // because measureBlock returns early.
                    val indentedWidth = (maxWidth - indent).coerceAtLeast(0f)
                    // Children go back through measureNode, so nested tables, lists or paragraphs
                    // inside a description use their own rules.
                    val contentHeight = item.children.sumOf { child ->
                        measureNode(env, child, indentedWidth).toDouble()
                    }
                    // The gap is added once for each description, not once for each child.
                    gap + contentHeight
                }
            }
        }.toFloat().coerceAtLeast(measureLineHeight(env, theme.bodyStyle))
    }

    /**
     * A TOC's height is the sum of its entries, and an empty TOC is 0. Spacing between entries is
     * not added.
     */
    private fun measureToc(env: LayoutEnvironment, list: TocBlockModel, maxWidth: Float): Float = if (list.entries.isEmpty()) 0f else list.entries.sumOf { item ->
        val indentPerLevel = with(env.density) { DimensionTokens.tocIndentPerLevel.toPx() }
        // Level 1 is not indented, and each deeper level adds tocIndentPerLevel. Level 3 therefore indents by 2
        // × tocIndentPerLevel.
        val indentAmount = indentPerLevel * (item.level - 1).coerceAtLeast(0)
        val effectiveWidth = maxWidth - indentAmount
        // The width is floored at tocEntryMinWidth so deep nesting never measures at zero width.
        val contentWidth = effectiveWidth.coerceAtLeast(with(env.density) { DimensionTokens.tocEntryMinWidth.toPx() })
        // Each entry is measured as one bulleted line of body text that may wrap at its indented
        // width.
        measureTocEntry(env, item, contentWidth).toDouble()
    }.toFloat()

    /**
     * A throwaway InlineModel is built for the entry. Its identity is the hash of the entry text
     * with all revisions at 0, so two entries with the same text share one stableId and one layout
     * identity.
     */
    internal fun measureTocEntry(env: LayoutEnvironment, item: TocEntryBlockModel, width: Float): Float {
        val textIdHash = Fnv1a.hashString(item.text)
        val fauxInline = InlineModel(
            identity = LayoutIdentity(
                stableId = textIdHash,
                contentRevision = 0L,
                layoutRevision = 0L,
                paintRevision = 0L
            ),
            atoms = listOf(
                TextAtom(
                    identity = LayoutIdentity(
                        stableId = textIdHash,
                        contentRevision = 0L,
                        layoutRevision = 0L,
                        paintRevision = 0L
                    ),
                    text = "• ${item.text}"
                )
            )
        )

        // The bullet and text are laid out in body style through the same path as paragraphs.
        return measureBlock(env, fauxInline, env.markdownTheme.bodyStyle, width)
    }

    /**
     * An explicit lineHeight is used if one is set. Otherwise the height is 1.5 × fontSize, and 0
     * if both are unspecified, since an unspecified TextUnit has a NaN value. For example, 16sp
     * with no line height gives 24sp, which is 48px at density 2.
     */
    internal fun measureLineHeight(env: LayoutEnvironment, style: TextStyle): Float {
        val lh = style.lineHeight.value
        val height = if (!lh.isNaN()) {
            lh
        } else {
            val fs = style.fontSize.value
            if (!fs.isNaN()) fs * 1.5f else 0f
        }
        // The value is treated as sp when converted, and a negative result clamps to 0.
        return with(env.density) { height.sp.toPx() }.coerceAtLeast(0f)
    }
}
