/*
 * Definition list block whose items mix terms and descriptions in one ordered list rather than
 * pairing them.
 */
package doc.model

import app.hash.LayoutIdentity

data class DefinitionListBlockModel(
    override val identity: LayoutIdentity,
    val items: List<DefinitionBlockModel>,
) : BlockModel {
    companion object {
        const val FLAGS = 0
    }
}
