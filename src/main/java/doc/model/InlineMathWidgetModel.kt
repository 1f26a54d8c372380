/*
 * Inline math widget carrying LaTeX source alongside its layout identity.
 */
package doc.model

import app.hash.LayoutIdentity

data class InlineMathWidgetModel(
    override val identity: LayoutIdentity,
    val latex: String,
) : InlineWidget
