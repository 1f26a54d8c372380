/*
 * Item for one widget run; its box is read straight from the placement.
 */
package app.markdown.compose

import app.tormerio.PlacedRun
import app.layout2.WidgetRun

internal data class InlineWidgetPaintItem(
    val placement: PlacedRun,
) : InlinePaintItem {
    /**
     * The cast fails for a placement that does not hold a WidgetRun.
     */
    val widget: WidgetRun = placement.layoutRun as WidgetRun
    override val x: Int get() = placement.x
    override val y: Int get() = placement.y
    override val width: Int get() = placement.width
    override val height: Int get() = placement.height
}
