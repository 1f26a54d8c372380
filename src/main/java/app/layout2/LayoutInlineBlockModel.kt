package app.layout2

import app.hash.LayoutIdentity
import androidx.compose.ui.text.TextStyle
import markdown.inline.InlineLayout
import markdown.inline.Stamp

/**
 * inlinePayloads holds at most one InlineLayout per Stamp. A duplicate Stamp replaces the earlier
 * entry when the map is built.
 */
internal data class LayoutInlineBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val style: TextStyle,
    val inlinePayloads: Map<Stamp, InlineLayout>,
    val showDivider: Boolean,
    val lines: List<LayoutInlineLine>
) : LayoutBlock {
    companion object {
        const val FLAGS = LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
