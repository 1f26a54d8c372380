/*
 * Holds one figure's image URL and caption, its optional image width and height, and a map of
 * extra attributes, under a layout identity.
 */
package doc.model

import app.hash.LayoutIdentity

data class FigureBlockModel(
    override val identity: LayoutIdentity,
    val imageUrl: String,
    val caption: String,
    val imageWidth: Int?,
    val imageHeight: Int?,
    val attributes: Map<String, String>,
) : BlockModel {
    companion object {
        const val FLAGS = 0
    }
}
