package app.measure

import app.layout.BlockMeasurer
import app.layout.LayoutEnvironment
import app.layout2.BlockWidgetMeasurement
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import math.MathRenderer
import math.MathOptions
import doc.model.BlockWidgetModel
import doc.model.DiagramBlockWidgetModel
import doc.model.MathBlockWidgetModel
import doc.model.CodeBlockWidgetModel

/**
 * Measurer for diagram blocks.
 *
 * Handles measurement of:
 * - DiagramBlockWidgetModel: Diagram code blocks (size based on line count)
 * - CodeBlockWidgetModel: Text blocks (size based on the widest line and the line count)
 * - MathBlockWidgetModel: Math blocks
 */
internal object DiagramMeasurer {

    /**
     * Measures a diagram node of any type.
     */
    fun measureDiagram(node: BlockWidgetModel, maxWidth: Float, e: LayoutEnvironment): BlockWidgetMeasurement = when (node) {
        is CodeBlockWidgetModel -> measureCodeBlockWidget(node, maxWidth, e)
        is MathBlockWidgetModel -> measureMathBlock(node, maxWidth, e)
        is DiagramBlockWidgetModel -> measureDiagramBlock(node, maxWidth, e)
    }

    // ====== Private Measurement Methods ======

    /**
     * Measures a text block.
     */
    private fun measureCodeBlockWidget(node: CodeBlockWidgetModel, maxWidth: Float, e: LayoutEnvironment): BlockWidgetMeasurement {
        // Each line, including blank ones, adds one line height below. Blank lines are measured as
        // a single space.
        val lines = node.code.lineSequence().toList().ifEmpty { listOf(" ") }
        val textStyle = e.markdownTheme.codeBlockStyle
        // Each line is measured on its own, unwrapped and without a width limit
        val longestLineWidth = lines.maxOf { line ->
            val measured = e.textMeasurer.measure(
                if (line.isEmpty()) " " else line,
                textStyle,
                softWrap = false,
                maxLines = 1,
                constraints = Constraints(maxWidth = Int.MAX_VALUE),
            ).size
            measured.width.toFloat()
        }

        val metrics = e.density
        val horizontalPadding = with(metrics) { e.markdownTheme.codeBlockPadding.toPx() }
        // A non-blank title adds one line height plus one padding. Without a title there is no
        // extra top space.
        val topPadding = if (node.title.isNullOrBlank()) 0f else {
            BlockMeasurer.measureLineHeight(e, textStyle) + horizontalPadding
        }

        // Width is never below maxWidth. Lines wider than that make the block scroll horizontally
        // instead of wrapping.
        val resolvedWidth = maxOf(maxWidth, longestLineWidth + horizontalPadding * 2f)
        val height = topPadding + lines.size * BlockMeasurer.measureLineHeight(e, textStyle) + horizontalPadding * 2f

        return BlockWidgetMeasurement(
            width = resolvedWidth,
            height = height,
            scrollableHorizontally = resolvedWidth > maxWidth,
        )
    }

    /**
     * Measures a math/label block.
     */
    private fun measureMathBlock(node: MathBlockWidgetModel, maxWidth: Float, e: LayoutEnvironment): BlockWidgetMeasurement {
        // Math is rendered at 1.2 times the base font size. The fallback height uses the same
        // size.
        val mathOptions = MathOptions(
            fontSize = (e.markdownTheme.mathFontSize * 1.2f).sp,
            latexTheme = e.markdownTheme.latexTheme,
        )
        // A null result means the math could not be measured. Height then falls back to one line
        // height and width to padding only.
        val cached = e.mathRenderer.render(node.latex.trim(), mathOptions)
        val metrics = e.density
        val padding = with(metrics) { e.markdownTheme.codeBlockPadding.toPx() }

        val height = if (cached != null) {
            cached.height + padding * 2f
        } else {
            BlockMeasurer.measureLineHeight(e, TextStyle(fontSize = mathOptions.fontSize)) + padding * 2f
        }

        val width = if (cached != null) {
            cached.width + padding * 2f
        } else {
            padding * 2f
        }

        // The reported width is at least maxWidth, but the scroll flag compares the unclamped
        // width.
        return BlockWidgetMeasurement(
            width = maxOf(maxWidth, width),
            height = height,
            scrollableHorizontally = width > maxWidth,
        )
    }

    /**
     * Measures a code block.
     * Checks for registered diagrams in the diagram host registry; falls back to heuristic if not found.
     */
    private fun measureDiagramBlock(node: DiagramBlockWidgetModel, maxWidth: Float, e: LayoutEnvironment): BlockWidgetMeasurement {
        val metrics = e.density
        val padding = with(metrics) { e.markdownTheme.codeBlockPadding.toPx() }

        // Check for registered diagram first
        val registeredHeight = e.diagramStateCache.getScale(node.hostKey)
        // A registered height overrides the heuristic. Width is always maxWidth and no scroll flag
        // is set.
        if (registeredHeight != null) {
            return BlockWidgetMeasurement(
                width = maxWidth,
                height = registeredHeight + padding * 2f,
            )
        }

        // Fallback to heuristic if diagram not registered
        val linesCount = node.code.lineSequence().count().coerceAtLeast(3)

        // Rough heuristic per diagram type
        val estimatedHeight = when (node.diagramType.lowercase()) {
            "mermaid" -> with(metrics) { 120.dp.toPx() } + linesCount * with(metrics) { 10.dp.toPx() }
            "plantuml" -> with(metrics) { 110.dp.toPx() } + linesCount * with(metrics) { 9.dp.toPx() }
            else -> with(metrics) { 100.dp.toPx() } + linesCount * with(metrics) { 8.dp.toPx() }
        }
        // Line count is at least 3 and height at least 140.dp before padding. For example, an
        // unknown type with 3 lines gives 100 + 3 × 8 = 124, raised to 140.
        val height = estimatedHeight.coerceAtLeast(with(metrics) { 140.dp.toPx() }) + padding * 2f

        return BlockWidgetMeasurement(
            width = maxWidth,
            height = height,
        )
    }
}
