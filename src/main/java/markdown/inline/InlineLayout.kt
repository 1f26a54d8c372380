package markdown.inline

import androidx.compose.runtime.Composable
import app.tormerio.InlinePlaceholderLayoutSpec

/**
 * Paint payload of one inline widget: its alternate text, its placeholder size and its content.
 */
class InlineLayout(
    val text: String,
    val placeholder: InlinePlaceholderLayoutSpec,
    val content: @Composable () -> Unit,
)
