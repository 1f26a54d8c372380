/*
 * Measures markdown table columns. Each cell's inline content is built into a flow layout using
 * its column's alignment and, for header rows, bold weight. That layout is measured at its
 * narrowest and widest, padded, and folded into per-column maxima. The two width lists are then
 * handed to a distributor that fits them to the available width.
 */
package app.layout

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import app.tormerio.measureMinWidth
import app.tormerio.measureWidth
import app.layout3.TextAlignMapper
import app.layout3.SizeDistributor
import table.Alignment
import doc.model.TableBlockModel

/**
 * The column count is the largest of the alignment count, the widest row and 1; for example, 2
 * alignments and a 3-cell row give 3, and an empty table gives 1.
 */
internal fun TableBlockModel.effectiveMaxColumns(): Int = maxOf(
    columnAlignments.size,
    rows.maxOfOrNull { row -> row.cells.size } ?: 1,
    1,
)

internal fun tableCellStyle(
    env: LayoutEnvironment,
    alignment: Alignment.ColumnAlignment,
    header: Boolean,
): TextStyle {
    val textAlign = TextAlignMapper.resolveTextAlign(alignment)
    return if (header) {
        env.markdownTheme.bodyStyle.copy(fontWeight = FontWeight.Bold, textAlign = textAlign)
    } else {
        env.markdownTheme.bodyStyle.copy(textAlign = textAlign)
    }
}

internal fun TableBlockModel.measureColumnWidths(
    env: LayoutEnvironment,
    maxWidth: Float?,
): List<Float> {
    val columnCount = effectiveMaxColumns()
    // Padding is counted on both the left and right sides, converted to px.
    val cellPadH = with(env.density) { env.markdownTheme.tableCellPadding.toPx() * 2f }
    // Every column starts at the padding width, so a column with no wider cell still reserves its
    // padding.
    val minW = MutableList(columnCount) { cellPadH }
    val maxW = MutableList(columnCount) { cellPadH }
    rows.forEach { row ->
        row.cells.forEachIndexed { ci, cell ->
            if (ci >= columnCount) return@forEachIndexed
            // Columns past the end of the alignment list fall back to NONE.
            val colAlign = columnAlignments.getOrElse(ci) { Alignment.ColumnAlignment.NONE }
            val rowStyle = tableCellStyle(env, colAlign, row.isHeader)
            val layout = env.inlineLayoutRuntime.createNode(
                cell.inline,
                rowStyle,
                env.inlineLayoutEpoch,
                env.markdownTheme,
                env.compileEnvironment.directiveRegistry,
                env.onLinkClick,
                env.onFootnoteClick,
                env.mathRenderer,
                env.density,
                env.textMeasurer,
                env.codeTheme,
            ).flowInput
            val cellMin = measureMinWidth(layout, rowStyle, env.textMeasurer) + cellPadH
            val cellMax = measureWidth(layout, rowStyle, env.textMeasurer) + cellPadH
            minW[ci] = maxOf(minW[ci], cellMin)
            maxW[ci] = maxOf(maxW[ci], cellMax)
        }
    }

    return SizeDistributor.fitColumnWidths(
        preferredWidths = minW,
        softLimits = maxW,
        containerWidth = maxWidth,
    )
}
