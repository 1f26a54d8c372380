/*
 * Holds one laid-out column, with its identity, frames, width text and the child blocks placed
 * inside it in list order.
 */
package app.layout2

import app.hash.LayoutIdentity

internal data class LayoutColumnGroup(
    val identity: LayoutIdentity,
    val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val width: String,
    val children: List<LayoutBlock>
) {
    companion object {
        const val FLAGS = LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
