/*
 * Description part of a definition list, holding nested blocks; it is not a standalone block.
 */
package doc.model

import app.hash.LayoutIdentity

data class DefinitionDescriptionBlockModel(
    val identity: LayoutIdentity,
    val children: List<BlockModel>,
) : DefinitionBlockModel {
    companion object {
        const val FLAGS = 0
    }
}
