/*
 * Block that gives nested child blocks a type and a title, and can be foldable.
 */
package doc.model

import app.hash.LayoutIdentity

/**
 * By default it is not foldable and is expanded; children can hold further admonitions.
 */
data class AdmonitionBlockModel(
    override val identity: LayoutIdentity,
    val type: String,
    val title: String,
    val foldable: Boolean = false,
    val expanded: Boolean = true,
    val children: List<BlockModel>
) : BlockModel
