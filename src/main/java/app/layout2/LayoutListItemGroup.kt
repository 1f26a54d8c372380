/*
 * Immutable value holding a list item's outer and content rectangles, marker text, check state and
 * laid-out child blocks.
 */
package app.layout2

import app.hash.LayoutIdentity

data class LayoutListItemGroup(
    val identity: LayoutIdentity,
    val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val markerText: String,
    val taskListItem: Boolean,
    val checked: Boolean,
    val children: List<LayoutBlock>
) {
    companion object {
        /**
         * LayoutRect.FLAGS is 0, so this equals LayoutIdentity.FLAGS.
         */
        @JvmField val FLAGS = LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
