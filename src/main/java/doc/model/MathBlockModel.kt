/*
 * Math block keeping its LaTeX source together with an associated block widget.
 */
package doc.model

import app.hash.LayoutIdentity

data class MathBlockModel(
    override val identity: LayoutIdentity,
    val latex: String,
    val widget: BlockWidgetModel,
) : BlockModel
