package markdown.renderer

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import directive.DirectivePlugin
import directive.MarkdownDirectiveRegistry
import directive.MarkdownInputPreprocessor
import highlight.CodeTheme
import logging.LogRegistry

/**
 * Render Markdown text as a Jetpack Compose UI.
 *
 * @param markdown Raw Markdown text.
 * @param modifier Compose modifier for the root container
 * @param theme Color and typography theme
 * @param codeTheme Optional theme for code block syntax highlighting.
 * @param config Content preprocessing options
 * @param scrollState Controllable [ScrollState] for the content list
 * @param isStreaming Set to true while new markdown chunks are still arriving.
 *   Streaming is only used when the input preprocessor supports it; otherwise the
 *   renderer falls back to isolated full parses. While streaming, no loading
 *   indicator is shown before the first result is available.
 * @param enableScroll Set to false to disable scrolling
 * @param enableSelection Enable text selection (default: true).
 * @param header Optional composable shown before the content
 * @param footer Optional composable shown after the content
 * @param imageContent Custom image renderer. The lambda receives [MarkdownImageData]
 *   and a [Modifier].
 * @param onLinkClick Invoked with the href when the user clicks a link.
 * @param directivePlugins Optional list of [DirectivePlugin]s used to build the
 *   directive registry.
 */
@Composable
fun Markdown(
    markdown: String,
    modifier: Modifier = Modifier,
    theme: MarkdownTheme = MarkdownTheme.auto(),
    codeTheme: CodeTheme? = null,
    config: MarkdownConfig = MarkdownConfig.DEFAULT,
    scrollState: ScrollState = rememberScrollState(),
    isStreaming: Boolean = false,
    enableScroll: Boolean = true,
    enableSelection: Boolean = true,
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    imageContent: (
        @Composable (
            data: MarkdownImageData,
            modifier: Modifier,
        ) -> Unit
    )? = null,
    onLinkClick: ((String) -> Unit)? = null,
    directivePlugins: List<DirectivePlugin> = emptyList(),
) {
    // Rebuilt only when the plugin list changes by equality, so an equal list keeps the same
    // registry and preprocessor.
    val directiveRegistry =
        remember(directivePlugins) {
            MarkdownDirectiveRegistry(directivePlugins)
        }
    val preprocessor =
        remember(directiveRegistry) {
            MarkdownInputPreprocessor(directiveRegistry)
        }
    // Streaming is used only when it is both requested and supported by the preprocessor;
    // otherwise every update is a full isolated parse.
    val supportsStreaming = isStreaming && preprocessor.supportsStreaming()

    // Keyed on these values, so the fallback is logged once per change instead of on every
    // recomposition. Logging is skipped when no log registry is current.
    LaunchedEffect(isStreaming, supportsStreaming, preprocessor) {
        if (isStreaming && !supportsStreaming) {
            LogRegistry
        .current()
        ?.debug(
                    tag = "Markdown",
                    message = "Streaming requested, but at least one input transformer explicitly " +
                        "declares streaming unsupported; falling back to isolated full parses.",
                )
        }
    }

    // Null until the first parse of the current input finishes.
    val renderState =
        rememberStreamingDocument(
            markdown = markdown,
            isStreaming = supportsStreaming,
            config = config,
            runtimePipeline = preprocessor,
        )

    // Before the first parse result exists, non-streaming input shows a loading indicator, while
    // streaming input shows nothing, so no spinner flashes between chunks; returning here skips
    // rendering entirely.
    if (renderState == null) {
        if (!supportsStreaming) {
            MarkdownLoading(modifier = modifier)
        }
        return
    }

    // This passes supportsStreaming rather than isStreaming, so the renderer runs in the same mode
    // the document was parsed in.
    MarkdownDocumentRenderer(
        document = renderState.document,
        modifier = modifier,
        theme = theme,
        codeTheme = codeTheme,
        config = config,
        scrollState = scrollState,
        isStreaming = supportsStreaming,
        enableScroll = enableScroll,
        enableSelection = enableSelection,
        header = header,
        footer = footer,
        imageContent = imageContent,
        onLinkClick = onLinkClick,
        directiveRegistry = directiveRegistry,
        sourceMap = renderState.sourceMap,
    )
}

@Composable
private fun MarkdownLoading(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}
