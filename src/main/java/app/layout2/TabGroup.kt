/*
 * A laid-out tab holding its identity, rectangles, title and child blocks; it is not itself a
 * LayoutBlock.
 */
package app.layout2

import app.hash.LayoutIdentity

data class TabGroup(
    val identity: LayoutIdentity,
    val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val title: String,
    val children: List<LayoutBlock>
) {
    companion object {
        /**
         * Equals LayoutIdentity.FLAGS, since LayoutRect.FLAGS is 0.
         */
        @JvmField val FLAGS = LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
