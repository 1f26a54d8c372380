package doc.model

import app.hash.LayoutIdentity

/**
 * Widget of a code block: the code text with its language and optional title.
 */
data class CodeBlockWidgetModel(
    override val identity: LayoutIdentity,
    val code: String,
    val language: String,
    val title: String?,
) : BlockWidgetModel
