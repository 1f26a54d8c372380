/*
 * Block widget carrying LaTeX source; data-class equality compares identity and source.
 */
package doc.model

import app.hash.LayoutIdentity

data class MathBlockWidgetModel(
    override val identity: LayoutIdentity,
    val latex: String,
) : BlockWidgetModel
