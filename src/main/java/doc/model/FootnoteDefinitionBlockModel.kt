/*
 * Holds a labelled, numbered footnote definition whose body is a list of nested blocks.
 */
package doc.model

import app.hash.LayoutIdentity

data class FootnoteDefinitionBlockModel(
    override val identity: LayoutIdentity,
    val label: String,
    val index: Int,
    val children: List<BlockModel>,
) : BlockModel {
    companion object {
        const val FLAGS = 0
    }
}
