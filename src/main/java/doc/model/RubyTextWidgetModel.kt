/*
 * Inline widget that pairs a base string with its ruby annotation string.
 */
package doc.model

import app.hash.LayoutIdentity

data class RubyTextWidgetModel(
    override val identity: LayoutIdentity,
    val base: String,
    val annotation: String
) : InlineWidget
