/*
 * Publishes renderer-wide settings and callbacks to the composables below it through composition
 * locals. ProvideRendererContext wraps the three click callbacks in remembered forwarders that
 * read the latest value. It then binds every local and runs content inside them. When streaming is
 * off, it also clears the states held in the diagram cache.
 */
package markdown.renderer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import ast.DocumentNode
import highlight.CodeTheme
import directive.DirectiveRegistry

/**
 * Reads null only outside ProvideRendererContext; inside it the provided wrapper is never null,
 * even when onLinkClick itself is null, because the wrapper then just does nothing.
 */
val LocalOnLinkClick = compositionLocalOf<((String) -> Unit)?> { null }
val LocalOnFootnoteClick = compositionLocalOf<((String) -> Unit)?> { null }
val LocalOnFootnoteBackClick = compositionLocalOf<((String) -> Unit)?> { null }
private val LocalDocument = compositionLocalOf { DocumentNode() }
private val LocalConfig = compositionLocalOf { MarkdownConfig.DEFAULT }
internal val LocalFootnoteNavigationState = compositionLocalOf<ScrollStateStore?> { null }
val LocalCodeTheme = compositionLocalOf<CodeTheme?> { null }
val LocalIsStreaming = compositionLocalOf { false }
val LocalDirectiveRegistry = compositionLocalOf { DirectiveRegistry.default() }
internal val LocalDiagramCache = compositionLocalOf { DiagramStateCache() }

@Composable
internal fun ProvideRendererContext(
    document: DocumentNode,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)? = null,
    onFootnoteBackClick: ((String) -> Unit)? = null,
    footnoteNavigationState: ScrollStateStore? = null,
    imageContent: (@Composable (MarkdownImageData, Modifier) -> Unit)? = null,
    config: MarkdownConfig = MarkdownConfig.DEFAULT,
    codeTheme: CodeTheme? = null,
    isStreaming: Boolean = false,
    directiveRegistry: DirectiveRegistry = DirectiveRegistry.default(),
    diagramStateCache: DiagramStateCache = remember { DiagramStateCache() },
    content: @Composable () -> Unit,
) {
    // rememberUpdatedState rewrites this State on every recomposition, so the remembered wrappers
    // below see a new callback without being recreated.
    val linkClickState = rememberUpdatedState(onLinkClick)
    val footnoteClickState = rememberUpdatedState(onFootnoteClick)
    val footnoteBackClickState = rememberUpdatedState(onFootnoteBackClick)
    // Stable wrappers that always forward to the latest callbacks
    val linkClick = remember<(String) -> Unit> { { url -> linkClickState.value?.invoke(url) } }
    val footnoteClick = remember<(String) -> Unit> { { id -> footnoteClickState.value?.invoke(id) } }
    val footnoteBackClick = remember<(String) -> Unit> { { id -> footnoteBackClickState.value?.invoke(id) } }
    // Keyed on isStreaming, so the effect reruns only when the flag changes: true to false clears
    // the cache, false to true does nothing, and a first composition with false also clears.
    LaunchedEffect(isStreaming) {
        if (!isStreaming) diagramStateCache.clearStates()
    }
    // The wrappers keep one identity across recompositions, so readers of the click locals are not
    // invalidated each time the caller passes a fresh lambda.
    CompositionLocalProvider(
        LocalOnLinkClick provides linkClick,
        LocalOnFootnoteClick provides footnoteClick,
        LocalOnFootnoteBackClick provides footnoteBackClick,
        LocalDocument provides document,
        LocalMarkdownImage provides imageContent,
        LocalConfig provides config,
        LocalFootnoteNavigationState provides footnoteNavigationState,
        LocalCodeTheme provides codeTheme,
        LocalIsStreaming provides isStreaming,
        LocalDirectiveRegistry provides directiveRegistry,
        LocalDiagramCache provides diagramStateCache,
    ) {
        content()
    }
}
