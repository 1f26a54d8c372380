/*
 * Holds a laid-out figure, keeping separate frames for the image and an optional caption next to
 * the overall and content frames.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.FigureBlockModel

internal data class LayoutFigureBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val block: FigureBlockModel,
    val imageFrame: LayoutRect,
    val captionFrame: LayoutRect?
) : LayoutBlock {
    companion object {
        /**
         * Fixed at compile time as a bitwise OR of constants, so its value does not depend on
         * whether captionFrame is null.
         */
        const val FLAGS =
            LayoutRect.FLAGS or LayoutRect.FLAGS or FigureBlockModel.FLAGS or
                LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
