/*
 * Holds a laid-out footnote definition, splitting its child blocks into an optional lead block and
 * the list of blocks that follow it.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.FootnoteDefinitionBlockModel

internal data class LayoutFootnoteBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val block: FootnoteDefinitionBlockModel,
    val leadChild: LayoutBlock?,
    val trailingChildren: List<LayoutBlock>
) : LayoutBlock {
    companion object {
        /**
         * Bitwise OR of the footnote model, frame and identity flags.
         */
        const val FLAGS = FootnoteDefinitionBlockModel.FLAGS or LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
