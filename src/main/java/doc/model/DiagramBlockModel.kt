/*
 * Diagram block holding its diagram type and source code alongside an attached block widget.
 */
package doc.model

import app.hash.LayoutIdentity

data class DiagramBlockModel(
    override val identity: LayoutIdentity,
    val diagramType: String,
    val code: String,
    val widget: BlockWidgetModel,
) : BlockModel
