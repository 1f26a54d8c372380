/*
 * Inline code widget; data-class equality compares both identity and code text.
 */
package doc.model

import app.hash.LayoutIdentity

data class InlineCodeWidgetModel(
    override val identity: LayoutIdentity,
    val code: String,
) : InlineWidget
