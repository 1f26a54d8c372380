/*
 * Bundles the theme, config, code theme, handlers, directive registry and flags that the renderer
 * facade reads when compiling and laying out a document.
 */
package renderer

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import directive.DirectiveRegistry
import highlight.CodeTheme
import markdown.renderer.MarkdownConfig
import markdown.renderer.MarkdownImageData
import markdown.renderer.MarkdownTheme

/**
 * As a data class, two states are equal only when every field is equal. The lambda fields normally
 * compare by reference, so a newly created lambda makes otherwise identical states unequal.
 */
data class RendererFacadeState(
    val theme: MarkdownTheme,
    val config: MarkdownConfig,
    val codeTheme: CodeTheme?,
    val imageRenderer: (@Composable (MarkdownImageData, Modifier) -> Unit)?,
    val onLinkClick: ((String) -> Unit)?,
    val directiveRegistry: DirectiveRegistry,
    val isStreaming: Boolean,
    val enableSelection: Boolean,
)
