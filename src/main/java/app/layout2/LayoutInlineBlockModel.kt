package app.layout2

import app.hash.LayoutIdentity
import androidx.compose.ui.text.TextStyle
import markdown.inline.InlineLayout
import markdown.inline.PlaceholderId

/**
 * inlinePayloads holds at most one InlineLayout per PlaceholderId. A duplicate PlaceholderId replaces the earlier
 * entry when the map is built.
 */
internal data class LayoutInlineBlockModel(
    override val identity: LayoutIdentity,
    override val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val style: TextStyle,
    val inlinePayloads: Map<PlaceholderId, InlineLayout>,
    val showDivider: Boolean,
    val lines: List<LayoutInlineLine>
) : LayoutBlock {
    companion object {
        const val FLAGS = LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
