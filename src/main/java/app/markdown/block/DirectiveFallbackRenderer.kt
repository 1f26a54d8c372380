/*
 * Draws a bordered box for a block directive. It rebuilds the directive's opening line from the
 * tag name and arguments and shows that line in the code style, tinted like block-quote text.
 * Below it comes any body the caller supplies.
 */
package app.markdown.block

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import markdown.renderer.LocalMarkdownTheme
import ui.dimens.DimensionTokens

/**
 * Shown for a block directive no plugin renders: its name and arguments as written, in a bordered
 * box, with its children (if any) below.
 */
@Composable
fun renderDirectiveFallbackBlockModel(
    tagName: String,
    args: Map<String, String>,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)?,
) {
    val theme = LocalMarkdownTheme.current
    // With args a=1 and b=x this gives {a="1" b="x"}, in the map's iteration order. No arguments
    // give no braces, so the header is just the colons and the tag name.
    val argsText = if (args.isEmpty()) "" else args.entries.joinToString(" ", "{", "}") { "${it.key}=\"${it.value}\"" }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, theme.dividerColor, RoundedCornerShape(theme.codeBlockCornerRadius))
            .padding(theme.codeBlockPadding),
    ) {
        Text(text = ":::$tagName$argsText", style = theme.codeBlockStyle.copy(color = theme.blockQuoteTextColor))
        // A null content means the directive had no children, so the padded body column is left
        // out.
        if (content != null) {
            Column(modifier = Modifier.padding(top = DimensionTokens.size8A)) { content() }
        }
    }
}
