/*
 * Turns a laid-out inline block into run spans for selection geometry, and flattens inline and
 * table models into plain text. buildRunSpans walks runs in the order TormeRio.runs gives them and
 * clamps each run's character range to the entry's total length. A cursor carries the previous
 * run's end forward.
 */
package app.selection

import app.tormerio.TormeRio
import app.layout2.LayoutBlock
import app.layout2.LayoutInlineBlockModel
import app.layout2.TextRun
import app.layout2.WidgetRun
import doc.model.DirectiveInlineWidgetModel
import doc.model.ImageWidgetModel
import doc.model.InlineCodeWidgetModel
import doc.model.InlineMathWidgetModel
import doc.model.InlineModel
import doc.model.InlineWidget
import doc.model.RubyTextWidgetModel
import doc.model.SpoilerWidgetModel
import doc.model.TableBlockModel
import doc.model.TextAtom
import doc.model.WidgetAtom

internal fun buildRunSpans(
  block: LayoutBlock,
  entry: SelectionBlockEntry,
): SelectionBlockGeometry {
  // Blocks that are not inline layouts get geometry with no runs.
  if (block !is LayoutInlineBlockModel) {
    return SelectionBlockGeometry(entry.stableId, block, emptyList())
  }

  val out = ArrayList<SelectionRunSpan>()
  var cursor = 0

  for (item in TormeRio.runs(block)) {
    val run = item.layoutRun
    val text =
      when (run) {
        is TextRun -> run.text.text
        is WidgetRun -> run.alternateText
      }

    if (text.isEmpty()) continue

    /*
     * Character offsets inside the block come from the layout model.
     * A run without them continues from the end of the previous run.
     */
    val startOffset =
      when (run) {
        is TextRun -> run.sourceStart
        is WidgetRun -> run.sourceStart
      }
    val endOffset =
      when (run) {
        is TextRun -> run.sourceEnd
        is WidgetRun -> run.sourceEnd
      }

    // Example: with totalChars 10, a 4-char run lacking offsets after cursor 8 gives from 8 and
    // end 12, clamped to 10.
    val runFrom = (startOffset ?: cursor).coerceIn(0, entry.totalChars)
    val runToExclusive = (endOffset ?: (runFrom + text.length)).coerceIn(runFrom, entry.totalChars)

    if (runToExclusive > runFrom) {
      // Text is cut to the clamped length, so the 4-char run above keeps 2 chars.
      val safeText = text.take(runToExclusive - runFrom)

      out += SelectionRunSpan(
        lineIndex = item.lineIndex,
        runIndex = item.runIndex,
        run = run,
        text = safeText,
        charStart = runFrom,
        charEnd = runToExclusive,
      )
    }

    // Set even for a zero-length range, so the next offset-less run starts at runFrom.
    cursor = runToExclusive
  }

  return SelectionBlockGeometry(
    stableId = entry.stableId,
    block = block,
    runs = out,
  )
}

internal fun InlineModel.extractPlainText(): String =
  buildString {
    for (atom in atoms) {
      when (atom) {
        is TextAtom -> append(atom.text)
        is WidgetAtom -> append(atom.widget.plainText())
      }
    }
  }

/**
 * An empty alt text falls back to the title, or the url when the title is null.
 */
private fun InlineWidget.plainText(): String =
  when (this) {
    is ImageWidgetModel -> altText.ifEmpty { title ?: url }
    is InlineMathWidgetModel -> latex
    is InlineCodeWidgetModel -> code
    is DirectiveInlineWidgetModel -> alternateText
    is SpoilerWidgetModel -> alternateText
    is RubyTextWidgetModel -> base
  }

/**
 * Cells are tab-separated and rows newline-separated.
 */
internal fun TableBlockModel.toPlainText(): String =
  rows.joinToString(separator = "\n") { row ->
    row.cells.joinToString(separator = "\t") { cell ->
      cell.inline.extractPlainText()
    }
  }
