/*
 * Block holding an ordered list of tab items, each with its own title and child blocks.
 */
package doc.model

import app.hash.LayoutIdentity

data class TabBlockModel(
    override val identity: LayoutIdentity,
    val items: List<TabItemBlockModel>
) : BlockModel {
    companion object {
        const val FLAGS = 0
    }
}
