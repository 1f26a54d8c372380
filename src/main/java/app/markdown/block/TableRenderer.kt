/*
 * Paints tables from plain models and from laid-out blocks, and both go through one private cell
 * composable. The model path fills the available width and splits it evenly by weight. The layout
 * path uses measured pixel widths and wraps the table in a horizontal scroll. In both paths each
 * row takes its minimum intrinsic height and every cell fills it, so all cells in a row match the
 * tallest one and their borders line up.
 */
package app.markdown.block

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.layout3.TextAlignMapper
import app.layout2.TableBlockModel as LayoutTableBlockModel
import doc.model.InlineModel
import doc.model.TableBlockModel
import markdown.inline.InlineLayoutBlockText
import markdown.renderer.LocalMarkdownTheme
import markdown.renderer.MarkdownTheme
import table.Alignment

/**
 * Renders tables: header rows bold on the theme's header background, cells aligned per column,
 * thin borders in the theme's table border colour.
 */
internal object TableRenderer {
    /** Without laid-out widths every column gets an equal share of the width. */
    @Composable
    fun renderTableBlock(model: TableBlockModel, modifier: Modifier = Modifier) {
        val theme = LocalMarkdownTheme.current
        Column(modifier = modifier.border(1.dp, theme.tableBorderColor)) {
            model.rows.forEach { row ->
                Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                    row.cells.forEachIndexed { index, cell ->
                        val alignment = model.columnAlignments.getOrElse(index) { cell.alignment }
                        // Each cell has equal weight, so a row with fewer cells spreads them wider
                        // than a row with more.
                        TableCell(theme, cell.inline, alignment, row.isHeader, Modifier.weight(1f))
                    }
                }
            }
        }
    }

    /** Columns take the widths the layout measured, and the table scrolls sideways when wider. */
    @Composable
    fun renderTableLayoutBlock(block: LayoutTableBlockModel, modifier: Modifier = Modifier) {
        val theme = LocalMarkdownTheme.current
        val density = LocalDensity.current
        // The scroll wraps the bordered column, so the outer border moves with the table when it
        // is wider than the screen.
        Box(modifier = modifier.horizontalScroll(rememberScrollState())) {
            Column(modifier = Modifier.border(1.dp, theme.tableBorderColor)) {
                block.rows.forEach { row ->
                    Row(modifier = Modifier.height(IntrinsicSize.Min)) {
                        row.cells.forEachIndexed { index, cell ->
                            val width = with(density) { block.columnWidths.getOrElse(index) { cell.frame.width }.toDp() }
                            // The alignment is stored as an ordinal, and an out-of-range ordinal
                            // becomes NONE rather than throwing.
                            val alignment = Alignment.ColumnAlignment.entries.getOrElse(cell.alignmentOrdinal) {
                                Alignment.ColumnAlignment.NONE
                            }
                            // A cell with no model still draws its box, background and border,
                            // just without text.
                            TableCell(theme, cell.cell?.inline, alignment, cell.isHeader, Modifier.width(width))
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun TableCell(
        theme: MarkdownTheme,
        inline: InlineModel?,
        alignment: Alignment.ColumnAlignment,
        header: Boolean,
        modifier: Modifier,
    ) {
        // Header and body cells share the same alignment mapping; headers only add bold weight.
        val style: TextStyle = if (header) {
            theme.bodyStyle.copy(fontWeight = FontWeight.Bold, textAlign = TextAlignMapper.resolveTextAlign(alignment))
        } else {
            theme.bodyStyle.copy(textAlign = TextAlignMapper.resolveTextAlign(alignment))
        }
        // The background comes before the padding, so the fill reaches the cell edges. Each cell
        // also draws its own 0.5 dp border inside the table's outer 1 dp border.
        Box(
            modifier = modifier
                .fillMaxHeight()
                .background(if (header) theme.tableHeaderBackground else Color.Transparent)
                .border(0.5.dp, theme.tableBorderColor)
                .padding(theme.tableCellPadding),
        ) {
            if (inline != null) {
                InlineLayoutBlockText(model = inline, style = style, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
