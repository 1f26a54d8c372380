/*
 * Describes a code block: its source text, language, optional title, line-numbering options,
 * highlighted line set and an attached block widget, all fixed at construction.
 */
package doc.model

import app.hash.LayoutIdentity

data class CodeBlockModel(
    override val identity: LayoutIdentity,
    val language: String,
    val title: String?,
    val code: String,
    val showLineNumbers: Boolean,
    val startLine: Int,
    val highlightedLines: Set<Int>,
    val widget: BlockWidgetModel,
) : BlockModel
