/*
 * List item holding task-checkbox flags and nested blocks; `checked` is stored independently of
 * `taskListItem`.
 */
package doc.model

import app.hash.LayoutIdentity

data class ListItemBlockModel(
    val identity: LayoutIdentity,
    val taskListItem: Boolean,
    val checked: Boolean,
    val children: List<BlockModel>,
)
