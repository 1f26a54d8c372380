/*
 * Term part of a definition list, carrying a single inline model rather than child blocks.
 */
package doc.model

import app.hash.LayoutIdentity

data class DefinitionTermBlockModel(
    val identity: LayoutIdentity,
    val inline: InlineModel,
) : DefinitionBlockModel {
    companion object {
        const val FLAGS = 0
    }
}
