/*
 * Inline widget for a named directive, holding arguments keyed by name plus an alternateText
 * string.
 */
package doc.model

import app.hash.LayoutIdentity

data class DirectiveInlineWidgetModel(
    override val identity: LayoutIdentity,
    val tagName: String,
    val args: Map<String, String>,
    val alternateText: String,
) : InlineWidget
