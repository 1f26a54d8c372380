/*
 * Block widget for a diagram, carrying the diagram type, its source and a numeric host key.
 */
package doc.model

import app.hash.LayoutIdentity

data class DiagramBlockWidgetModel(
    override val identity: LayoutIdentity,
    val hostKey: Long,
    val diagramType: String,
    val code: String,
) : BlockWidgetModel
