/*
 * Renders a markdown document tree in Compose: it compiles the tree into a render model, turns
 * that model into a block source measured against the available width, and hands the source to the
 * facade's painter. The public entry point resolves a revision and bridges the caller's
 * ScrollState into a LazyListState. Each private step then passes its inputs on: renderRoot
 * compiles the model, renderLayout measures and builds the source along with the optional
 * selection controller and the navigation controller, renderBody provides composition locals, and
 * renderLazyContent paints. One RendererFacade, one DiagramStateCache and one LazyListState are
 * remembered per composition and threaded down through these steps. Remember keys decide what is
 * rebuilt: a new document or revision recompiles the model, while a width, density or
 * text-measurer change only rebuilds the block source.
 */
package markdown.renderer

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import app.diagram.render.NodeHasher
import app.layout.BlockSource
import app.layout.LayoutSource
import app.markdown.compose.LayoutOptions
import app.selection.LocalSelectionController
import app.selection.SelectionController
import app.selection.SelectionToolbarHost
import app.selection.SelectionHandlesHost
import app.selection.rememberMarkdownSelectionController
import app.selection.selectionGestures
import directive.DirectiveRegistry
import directive.SourceMap
import ast.DocumentNode
import doc.model.RenderDocumentModel
import highlight.CodeTheme
import math.MathRenderer
import math.rememberMathRenderer
import renderer.RendererFacade
import renderer.RendererFacadeState

/**
 * Renders a [DocumentNode] as markdown content using the given [theme].
 *
 * A [documentRevision] of zero makes the renderer derive the revision from a hash of [document].
 */
@Composable
fun MarkdownDocumentRenderer(
    document: DocumentNode,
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
    imageContent: (@Composable (MarkdownImageData, Modifier) -> Unit)? = null,
    onLinkClick: ((url: String) -> Unit)? = null,
    directiveRegistry: DirectiveRegistry = DirectiveRegistry.default(),
    sourceMap: SourceMap = SourceMap.Empty,
    documentRevision: Long = document.revision(),
) {
    // Recomputed only when enableScroll flips, so the mode stays stable across other
    // recompositions.
    val columnMode = remember(enableScroll) { toColumnMode(enableScroll) }
    // Created here rather than further down, so the scroll bridge below and the painted list share
    // one list state.
    val lazyListState = rememberLazyListState()
    // The caller's scrollState drives the lazy column: its value is the pixel offset from the top.
    LaunchedEffect(scrollState, lazyListState) {
        // snapshotFlow emits only when the value changes, and each emission jumps to item 0 at
        // that offset without animating. For example, a value of 300 scrolls 300 px past the top
        // of the first item. The effect restarts if either state instance is replaced.
        snapshotFlow { scrollState.value }.collect { lazyListState.scrollToItem(0, it) }
    }
    // For example, a revision of 42 is used as is, while 0 falls back to NodeHasher's hash of the
    // tree. The result keys the model in renderRoot together with the document itself, so a change
    // to either one recompiles.
    val revision = documentRevision.takeIf { it != 0L } ?: NodeHasher.hashNode(document)
    // The theme is provided as a composition local and is also passed down explicitly, since later
    // steps read it for block spacing and use it as a remember key.
    ProvideMarkdownTheme(theme) {
        renderRoot(
            document = document,
            modifier = modifier,
            theme = theme,
            codeTheme = codeTheme,
            config = config,
            imageContent = imageContent,
            onLinkClick = onLinkClick,
            directiveRegistry = directiveRegistry,
            isStreaming = isStreaming,
            enableScroll = enableScroll,
            columnMode = columnMode,
            documentRevision = revision,
            header = header,
            footer = footer,
            enableSelection = enableSelection,
            sourceMap = sourceMap,
            scrollState = scrollState,
            lazyListState = lazyListState,
        )
    }
}

/**
 * Compiles the document into a render model and opens the constrained box whose width the layout
 * step measures against.
 */
@Composable
private fun renderRoot(
    document: DocumentNode,
    modifier: Modifier,
    theme: MarkdownTheme,
    codeTheme: CodeTheme?,
    config: MarkdownConfig,
    imageContent: (@Composable (MarkdownImageData, Modifier) -> Unit)?,
    onLinkClick: ((url: String) -> Unit)?,
    directiveRegistry: DirectiveRegistry,
    isStreaming: Boolean,
    enableScroll: Boolean,
    columnMode: ColumnMode,
    documentRevision: Long,
    header: (@Composable () -> Unit)?,
    footer: (@Composable () -> Unit)?,
    enableSelection: Boolean,
    sourceMap: SourceMap,
    scrollState: ScrollState,
    lazyListState: LazyListState,
) {
    // Remembered with no keys, so one facade serves the whole composition; its compile, prepare or
    // render, and painter are all used later.
    val facade = remember { RendererFacade() }
    // Rebuilt whenever any of these eight inputs changes by equality. The same object feeds
    // compilation here and block-source building in renderLayout.
    val facadeState = remember(
        theme,
        config,
        codeTheme,
        imageContent,
        onLinkClick,
        directiveRegistry,
        isStreaming,
        enableSelection,
    ) {
        RendererFacadeState(
            theme = theme,
            config = config,
            codeTheme = codeTheme,
            imageRenderer = imageContent,
            onLinkClick = onLinkClick,
            directiveRegistry = directiveRegistry,
            isStreaming = isStreaming,
            enableSelection = enableSelection,
        )
    }

    val model = remember(facade, document, documentRevision, theme, config, directiveRegistry, isStreaming) {
        // The model's keys leave out codeTheme, imageContent, onLinkClick and enableSelection.
        // Changing one of those builds a new facadeState, which rebuilds the block source
        // downstream but does not recompile the model.
        facade.compile(document, facadeState)
    }
    // Density and layout direction are read here, outside the BoxWithConstraints, and become keys
    // of the block source, so a change to either rebuilds it.
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val mathRenderer = rememberMathRenderer()

    // One diagramStateCache instance is shared by the block source and the renderer context below, and it lives
    // as long as this composition.
    val diagramStateCache = remember { DiagramStateCache() }

    // The caller's modifier sizes this box, and its constraints supply the width that the blocks
    // are laid out against.
    BoxWithConstraints(modifier = modifier) {
        renderLayout(
            scope = this,
            density = density,
            theme = theme,
            enableScroll = enableScroll,
            columnMode = columnMode,
            scrollState = scrollState,
            lazyListState = lazyListState,
            onLinkClick = onLinkClick,
            facade = facade,
            model = model,
            mathRenderer = mathRenderer,
            layoutDirection = layoutDirection,
            config = config,
            codeTheme = codeTheme,
            imageContent = imageContent,
            directiveRegistry = directiveRegistry,
            isStreaming = isStreaming,
            enableSelection = enableSelection,
            header = header,
            footer = footer,
            sourceMap = sourceMap,
            document = document,
            facadeState = facadeState,
            diagramStateCache = diagramStateCache,
        )
    }
}

/**
 * Converts constraints and theme spacing to pixels, sets up the optional selection controller and
 * the navigation controller, and builds the block source. It then composes the body with selection
 * gestures and overlays.
 */
@Composable
private fun renderLayout(
    scope: BoxWithConstraintsScope,
    density: androidx.compose.ui.unit.Density,
    theme: MarkdownTheme,
    enableScroll: Boolean,
    columnMode: ColumnMode,
    scrollState: ScrollState,
    lazyListState: LazyListState,
    onLinkClick: ((url: String) -> Unit)?,
    facade: RendererFacade,
    model: RenderDocumentModel,
    mathRenderer: MathRenderer,
    layoutDirection: androidx.compose.ui.unit.LayoutDirection,
    config: MarkdownConfig,
    codeTheme: CodeTheme?,
    imageContent: (@Composable (MarkdownImageData, Modifier) -> Unit)?,
    directiveRegistry: DirectiveRegistry,
    isStreaming: Boolean,
    enableSelection: Boolean,
    header: (@Composable () -> Unit)?,
    footer: (@Composable () -> Unit)?,
    sourceMap: SourceMap,
    document: DocumentNode,
    facadeState: RendererFacadeState,
    diagramStateCache: DiagramStateCache,
) {
    // With a density of 2.0, a 360 dp max width gives 720 px. Because maxWidthPx is a source key,
    // any width change rebuilds the block source.
    val maxWidthPx = with(density) { scope.maxWidth.toPx() }
    val spacingPx = with(density) { theme.blockSpacing.toPx() }
    // The same measurer is handed to both the selection controller and the block source.
    val textMeasurer: TextMeasurer = rememberTextMeasurer()

    // When selection is off, no controller or coroutine scope is created, and each later selection
    // step is skipped.
    val selectionController = if (enableSelection) {
        // This scope is cancelled when this call leaves the composition, which ends any work the
        // controller launched in it.
        val coroutineScope = rememberCoroutineScope()
        rememberMarkdownSelectionController(coroutineScope, textMeasurer)
    } else {
        null
    }

    if (selectionController != null) {
        // Runs on every recomposition, so the controller picks up whatever clipboard is current.
        selectionController.setClipboard(LocalClipboard.current)
    }

    // Its link and footnote callbacks are built into the block source below. Its link targets and
    // footnote callbacks also go into the renderer context in renderBody.
    val navigationController = rememberMarkdownNavigationController(
        columnMode = columnMode,
        enableScroll = enableScroll,
        scrollState = scrollState,
        lazyListState = lazyListState,
        onLinkClick = onLinkClick,
    )

    // Rebuilt only when one of these ten keys changes. Header, footer and enableScroll are not
    // keys; they reach the painter through LayoutOptions instead.
    val source: BlockSource = remember(
        facade,
        model,
        facadeState,
        columnMode,
        maxWidthPx,
        spacingPx,
        density,
        layoutDirection,
        textMeasurer,
        mathRenderer,
    ) {
        // In LazyColumn mode the facade's prepare result serves directly as the BlockSource. In
        // any other mode the output of render is wrapped in a LayoutSource. Both paths receive the
        // same arguments.
        if (columnMode == ColumnMode.LazyColumn) {
            facade.prepare(
                model,
                facadeState,
                maxWidthPx,
                spacingPx,
                navigationController.onLinkClickCallback,
                navigationController.onFootnoteClick,
                density,
                textMeasurer,
                mathRenderer,
                diagramStateCache,
                layoutDirection,
            )
        } else {
            LayoutSource(
                facade.render(
                    model,
                    facadeState,
                    maxWidthPx,
                    spacingPx,
                    navigationController.onLinkClickCallback,
                    navigationController.onFootnoteClick,
                    density,
                    textMeasurer,
                    mathRenderer,
                    diagramStateCache,
                    layoutDirection,
                ),
            )
        }
    }

    // Assigned on every composition from the current source, so footnote navigation reads the item
    // indexes of the latest source.
    navigationController.anchorOffsets = source.getMetadata().footnoteDefinitionItemIndexes
    // A header takes up one leading item in the rendered list.
    navigationController.headerItemCount = if (header == null) 0 else 1

    if (selectionController != null) {
        // Keyed on the model, so a new model restarts the effect and cancels a pending one.
        // setBlocks runs after composition, not during it.
        LaunchedEffect(model) {
            selectionController.setBlocks(model.blocks)
        }
    }

    // The selection modifiers sit on this wrapper, so gestures and the stored coordinates cover
    // the whole body, header and footer included.
    Box(
        modifier = if (selectionController != null) {
            // The box's latest layout coordinates are stored in the controller's layout cache each
            // time this callback runs.
            Modifier
                .onGloballyPositioned { selectionController.layoutCache.lastLayout = it }
                .selectionGestures(selectionController)
        } else {
            Modifier
        },
    ) {
        renderBody(
            document = document,
            navigationController = navigationController,
            facade = facade,
            source = source,
            columnMode = columnMode,
            enableScroll = enableScroll,
            scrollState = scrollState,
            lazyListState = lazyListState,
            onLinkClick = onLinkClick,
            imageContent = imageContent,
            codeTheme = codeTheme,
            directiveRegistry = directiveRegistry,
            diagramStateCache = diagramStateCache,
            isStreaming = isStreaming,
            header = header,
            footer = footer,
            config = config,
            sourceMap = sourceMap,
            selectionController = selectionController,
        )
        // Composed after the body, so Box draws the handles and the toolbar above the content.
        if (selectionController != null) {
            SelectionHandlesHost(selectionController)
            SelectionToolbarHost(selectionController)
        }
    }
}

/**
 * Supplies the selection controller, the source map and the renderer context as composition locals
 * around the painted content.
 */
@Composable
private fun renderBody(
    document: DocumentNode,
    navigationController: MarkdownNavigationController,
    facade: RendererFacade,
    source: BlockSource,
    columnMode: ColumnMode,
    enableScroll: Boolean,
    scrollState: ScrollState,
    lazyListState: LazyListState,
    onLinkClick: ((url: String) -> Unit)?,
    imageContent: (@Composable (MarkdownImageData, Modifier) -> Unit)?,
    codeTheme: CodeTheme?,
    directiveRegistry: DirectiveRegistry,
    diagramStateCache: DiagramStateCache,
    isStreaming: Boolean,
    header: (@Composable () -> Unit)?,
    footer: (@Composable () -> Unit)?,
    config: MarkdownConfig,
    sourceMap: SourceMap,
    selectionController: SelectionController?,
) {
    // When selection is disabled, this provides null to descendants that read
    // LocalSelectionController.
    CompositionLocalProvider(
        LocalSelectionController provides selectionController,
        LocalSourceMap provides sourceMap,
    ) {
        // Passes the shared diagram cache, so blocks composed here see the same cache instance
        // that the block source was built with.
        ProvideRendererContext(
            document,
            onLinkClick,
            navigationController.onFootnoteClick,
            navigationController.onFootnoteBackClick,
            navigationController.linkTargets,
            imageContent,
            config,
            codeTheme,
            isStreaming,
            directiveRegistry,
            diagramStateCache,
        ) {
            renderLazyContent(
                facade = facade,
                source = source,
                columnMode = columnMode,
                enableScroll = enableScroll,
                scrollState = scrollState,
                lazyListState = lazyListState,
                header = header,
                footer = footer,
            )
        }
    }
}

/**
 * Paints the block source through the facade's painter, with scroll state, list state, header and
 * footer carried in LayoutOptions.
 */
@Composable
private fun renderLazyContent(
    facade: RendererFacade,
    source: BlockSource,
    columnMode: ColumnMode,
    enableScroll: Boolean,
    scrollState: ScrollState,
    lazyListState: LazyListState,
    header: (@Composable () -> Unit)?,
    footer: (@Composable () -> Unit)?,
) {
    // fillMaxWidth fills the BoxWithConstraints that already carries the caller's modifier, so the
    // painted content spans the measured width.
    facade.painter.paint(
        source = source,
        options = LayoutOptions(
            modifier = Modifier.fillMaxWidth(),
            columnMode = columnMode,
            enableScroll = enableScroll,
            scrollState = scrollState,
            lazyListState = lazyListState,
            header = header,
            footer = footer,
        ),
    )
}
