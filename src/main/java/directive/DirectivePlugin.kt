package directive

import androidx.compose.runtime.Composable

/**
 * Rewrites the raw Markdown before it is parsed. A transformer with [supportsStreaming] false makes
 * streaming input fall back to full parses.
 */
class DirectiveInputTransformer(
    val supportsStreaming: Boolean = true,
    val transform: (String) -> String,
)

/** Renders the directive [name] (block `:::name{…}` and inline `:name[label]{…}`) with [content]. */
data class DirectivePlugin(
    val name: String,
    val transformer: DirectiveInputTransformer? = null,
    val content: @Composable (ComposableComponent) -> Unit,
)
