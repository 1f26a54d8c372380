/*
 * Represents a block drawn by a widget: the source block, the widget model, the frames and the
 * BlockWidgetMeasurement taken for it. Because the measurement takes part in equals and hashCode,
 * a new measurement with a different width, height, baseline or scroll flag makes the block
 * unequal to its earlier layout.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.BlockModel
import doc.model.BlockWidgetModel

class WidgetBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    private val contentFrame: LayoutRect,
    val block: BlockModel,
    val widget: BlockWidgetModel,
    private val measurement: BlockWidgetMeasurement,
) : LayoutBlock {
    /**
     * Folds all six fields with the 31 multiplier in the order equals checks them.
     */
    override fun hashCode(): Int =
        ((((identity.hashCode() * 31 + frame.hashCode()) * 31 + contentFrame.hashCode()) * 31 + block.hashCode()) * 31 +
            widget.hashCode()) * 31 + measurement.hashCode()

    override fun equals(other: Any?): Boolean =
        other is WidgetBlockModel &&
            identity == other.identity &&
            frame == other.frame &&
            contentFrame == other.contentFrame &&
            block == other.block &&
            widget == other.widget &&
            measurement == other.measurement

    override fun toString(): String =
        "LayoutWidgetBlockModel(identity=$identity, frame=$frame, contentFrame=$contentFrame, block=$block, widget=$widget, measurement=$measurement)"
}
