package app.layout

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import app.tormerio.measureMinWidth
import app.tormerio.measureWidth
import app.layout3.ModeValueMapper
import app.layout3.SizeDistributor
import table.Alignment
import doc.model.TableBlockModel

/**
 * Never below 1, even with no rows or alignments. Two alignments with a widest row of three cells
 * gives 3.
 */
internal fun TableBlockModel.effectiveMaxColumns(): Int = maxOf(
    columnAlignments.size,
    rows.maxOfOrNull { row -> row.cells.size } ?: 1,
    1,
)

internal fun TableStyle(
    labelStyle: LayoutEnvironment,
    alignment: Alignment.ColumnAlignment,
    header: Boolean,
): TextStyle {
    val textAlign = ModeValueMapper.resolveModeValue(alignment)
    return if (header) {
        labelStyle.markdownTheme.bodyStyle.copy(fontWeight = FontWeight.Bold, textAlign = textAlign)
    } else {
        labelStyle.markdownTheme.bodyStyle.copy(textAlign = textAlign)
    }
}

internal fun TableBlockModel.measureLines(
    labelStyle: LayoutEnvironment,
    maxWidth: Float?,
): List<Float> {
    val columnCount = effectiveMaxColumns()
    val d = labelStyle.density
    // Horizontal padding applies on both sides of a cell, so it is doubled.
    val cellPadH = with(d) { labelStyle.markdownTheme.tableCellPadding.toPx() * 2f }
    // Every column starts at the padding width, so a column with no measured cells still gets its
    // padding.
    val minW = MutableList(columnCount) { cellPadH }
    val maxW = MutableList(columnCount) { cellPadH }
    rows.forEach { row ->
        row.cells.forEachIndexed { ci, cell ->
            if (ci >= columnCount) return@forEachIndexed
            // Columns without a declared alignment use NONE.
            val colAlign = columnAlignments.getOrElse(ci) { Alignment.ColumnAlignment.NONE }
            // Header rows are measured bold, so their widths can exceed body cells with the same
            // text.
            val rowStyle = TableStyle(labelStyle, colAlign, row.isHeader)
            val layout = labelStyle.inlineLayoutRuntime.createNode(
                cell.inline,
                rowStyle,
                labelStyle.inlineLayoutEpoch,
                labelStyle.markdownTheme,
                labelStyle.compileEnvironment.directiveRegistry,
                labelStyle.onLinkClick,
                labelStyle.onFootnoteClick,
                labelStyle.latexMeasurer,
                labelStyle.density,
                labelStyle.textMeasurer,
                labelStyle.codeTheme,
            ).flowInput
            val cellMin = measureMinWidth(layout, rowStyle, labelStyle.textMeasurer) + cellPadH
            val cellMax = measureWidth(layout, rowStyle, labelStyle.textMeasurer) + cellPadH
            // A column's bounds are the largest min and max widths of any of its cells across all
            // rows.
            minW[ci] = maxOf(minW[ci], cellMin)
            maxW[ci] = maxOf(maxW[ci], cellMax)
        }
    }

    // A null maxWidth is passed on as is.
    val widthBounds = SizeDistributor.fitColumnWidths(
        preferredWidths = minW,
        softLimits = maxW,
        containerWidth = maxWidth,
    )
    return widthBounds
}
