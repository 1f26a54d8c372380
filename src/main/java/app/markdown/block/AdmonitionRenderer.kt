/*
 * Draws an admonition as a full-width rounded card. It looks up the type's colours and icon in the
 * theme, draws a coloured bar down the left edge and a title row, and shows the caller's body
 * below. The caller supplies the body as a composable, and this renderer only decides whether to
 * show it. The fold state lives in remembered state keyed by the block's stable id. Clicks on the
 * title row flip it, but only when the block is foldable.
 */
package app.markdown.block

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import doc.model.AdmonitionBlockModel
import markdown.renderer.LocalMarkdownTheme
import ui.dimens.DimensionTokens

/**
 * Renders alerts and admonitions like custom containers: the type's colours and icon, a title row
 * (the title, else the capitalised type) and the body. A foldable admonition starts open or closed
 * as [AdmonitionBlockModel.expanded] says and toggles its body when the title row is clicked.
 */
internal object AdmonitionRenderer {
    /**
     * The content lambda is invoked only while the body is expanded and the block has children, so
     * a collapsed or empty admonition never composes its body.
     */
    @Composable
    fun renderAdmonitionBlock(
        block: AdmonitionBlockModel,
        modifier: Modifier = Modifier,
        content: @Composable () -> Unit,
    ) {
        val theme = LocalMarkdownTheme.current
        // The type is upper-cased before the lookup, so "note" and "NOTE" find the same style
        // entry. A type with no entry gives null, and every value below then falls back to its
        // fixed default.
        val style = theme.admonitionStyles[block.type.uppercase()]
        val borderColor = style?.borderColor ?: Color(0xFF8B949E)
        val backgroundColor = style?.backgroundColor ?: Color(0xFFF6F8FA)
        val titleColor = style?.titleColor ?: Color(0xFF1F2328)
        val iconText = style?.iconText ?: "\u2139\uFE0F"
        // Keyed by the block id, so the fold state survives recomposition but not a new block.
        var expanded by remember(block.identity.stableId) { mutableStateOf(!block.foldable || block.expanded) }
        // An empty title falls back to the type: "WARNING" and "warning" both become "Warning",
        // since the type is lower-cased and then only its first character is title-cased.
        val title = block.title.ifEmpty {
            block.type.lowercase().replaceFirstChar { it.titlecase() }
        }

        // The title bar takes the type's colour; the body sits on a light tint of it.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(backgroundColor.copy(alpha = 0.1f))
                .drawBehind {
                    // The line runs along x = 0 with a 4 dp stroke centred on it. The part left of
                    // x = 0 is cut off by the clip set earlier in the chain.
                    drawLine(borderColor, Offset(0f, 0f), Offset(0f, size.height), 4.dp.toPx())
                },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(backgroundColor)
                    .then(if (block.foldable) Modifier.clickable { expanded = !expanded } else Modifier)
                    .padding(
                        start = DimensionTokens.containerPaddingStart,
                        top = DimensionTokens.containerPaddingVertical,
                        end = DimensionTokens.containerPaddingEnd,
                        bottom = DimensionTokens.containerPaddingVertical,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is drawn as text from the style, so an icon string with several
                // characters shows them all.
                Text(text = iconText, modifier = Modifier.padding(end = 8.dp))
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = theme.bodyStyle.copy(color = titleColor, fontWeight = FontWeight.SemiBold),
                )
                // The fold indicator is shown only on foldable blocks, and its glyph switches with
                // the expanded state.
                if (block.foldable) {
                    Text(text = if (expanded) "\u25BE" else "\u25B8", style = theme.bodyStyle.copy(color = titleColor))
                }
            }
            // Both checks are needed. A non-foldable block starts with expanded true, so only the
            // children check keeps an empty admonition from adding the padded body column.
            if (expanded && block.children.isNotEmpty()) {
                Column(
                    modifier = Modifier.padding(
                        start = DimensionTokens.containerPaddingStart,
                        top = DimensionTokens.size8A,
                        end = DimensionTokens.containerPaddingEnd,
                        bottom = DimensionTokens.containerPaddingVertical,
                    ),
                ) { content() }
            }
        }
    }
}
