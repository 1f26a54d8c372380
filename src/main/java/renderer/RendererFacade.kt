/*
 * Drives markdown through compile and layout. compile turns a DocumentNode into a
 * RenderDocumentModel using a compile environment built from state, and that model is the input to
 * both later steps. render lays it out directly into a DocumentModel, while prepare wraps it with
 * an environment into a MarkdownBlocks that carries the layout engine and cache. Both build their
 * LayoutEnvironment through one private helper, which joins state with caller-supplied measuring
 * tools and click handlers and the facade's shared layout factory. The compiler, layout engine and
 * painter default to DocumentCompiler, DocumentLayouter and MarkdownComposePainter and can be
 * replaced through the constructor.
 */
package renderer

import app.diagram.render.DocumentCompiler
import app.tormerio.LayoutFactory
import app.tormerio.LayoutCacheKeyFactory
import app.layout.DocumentLayouter
import app.layout.LayoutCache
import app.layout.DocumentLayoutEngine
import app.layout.LayoutEnvironment
import app.layout.MarkdownBlocks
import app.layout2.DocumentModel
import app.markdown.compose.DocumentPainter
import app.markdown.compose.MarkdownComposePainter
import doc.model.RenderDocumentModel
import markdown.renderer.DiagramStateCache
import math.MathRenderer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import ast.DocumentNode

/**
 * Each instance owns its own layout factory and layout cache, so separate facades share neither.
 */
internal class RendererFacade(
    private val compiler: DocumentCompiler = DocumentCompiler,
    private val layoutEngine: DocumentLayoutEngine = DocumentLayouter,
    val painter: DocumentPainter = MarkdownComposePainter,
) {

    /**
     * A single factory is handed to every environment built by createEnvironment, so render and
     * prepare calls reuse it.
     */
    private val layoutFactory = LayoutFactory()
    /**
     * Only prepare hands this cache on, as the interceptor of MarkdownBlocks; render goes straight
     * to the layout engine without it.
     */
    private val layoutCache = LayoutCache()

    /**
     * Only the theme, config, streaming flag and directive registry of state reach the compiler,
     * through buildCompileEnvironment.
     */
    fun compile(
        document: DocumentNode,
        state: RendererFacadeState,
    ): RenderDocumentModel = compiler.compile(document, buildCompileEnvironment(state))

    /**
     * The environment's inlineLayoutEpoch is a key built from theme, code theme, directive
     * registry, config, both click handlers, density, text measurer and math renderer, so a change
     * to any of them gives a new key. viewportWidth, blockSpacing, layoutDirection,
     * diagramStateCache and the streaming flag are not part of that key.
     */
    fun render(
        document: RenderDocumentModel,
        state: RendererFacadeState,
        viewportWidth: Float,
        blockSpacing: Float,
        onLinkClick: ((String) -> Unit)?,
        onFootnoteClick: ((String) -> Unit)?,
        density: Density,
        textMeasurer: TextMeasurer,
        mathRenderer: MathRenderer,
        diagramStateCache: DiagramStateCache,
        layoutDirection: LayoutDirection,
    ): DocumentModel =
        layoutEngine.layoutDocument(
            document = document,
            env = createEnvironment(
                state = state,
                viewportWidth = viewportWidth,
                blockSpacing = blockSpacing,
                onLinkClick = onLinkClick,
                onFootnoteClick = onFootnoteClick,
                density = density,
                textMeasurer = textMeasurer,
                mathRenderer = mathRenderer,
                diagramStateCache = diagramStateCache,
                layoutDirection = layoutDirection,
            ),
        )

    /**
     * Takes the same arguments as render but does no layout itself. The returned MarkdownBlocks
     * gets the layout engine as blockFactory and this facade's cache as interceptor, along with an
     * environment built the same way as in render.
     */
    fun prepare(
        document: RenderDocumentModel,
        state: RendererFacadeState,
        viewportWidth: Float,
        blockSpacing: Float,
        onLinkClick: ((String) -> Unit)?,
        onFootnoteClick: ((String) -> Unit)?,
        density: Density,
        textMeasurer: TextMeasurer,
        mathRenderer: MathRenderer,
        diagramStateCache: DiagramStateCache,
        layoutDirection: LayoutDirection,
    ): MarkdownBlocks =
        MarkdownBlocks(
            blocks = document,
            styles = createEnvironment(
                state = state,
                viewportWidth = viewportWidth,
                blockSpacing = blockSpacing,
                onLinkClick = onLinkClick,
                onFootnoteClick = onFootnoteClick,
                density = density,
                textMeasurer = textMeasurer,
                mathRenderer = mathRenderer,
                diagramStateCache = diagramStateCache,
                layoutDirection = layoutDirection,
            ),
            blockFactory = layoutEngine,
            interceptor = layoutCache,
        )

    /**
     * Painter state is rebuilt on every call, so theme or streaming changes take effect without
     * recreating the facade. Link and footnote handlers come from the parameters, not from
     * state.onLinkClick. The painter factory takes state.directiveRegistry.
     */
    private fun createEnvironment(
        state: RendererFacadeState,
        viewportWidth: Float,
        blockSpacing: Float,
        onLinkClick: ((String) -> Unit)?,
        onFootnoteClick: ((String) -> Unit)?,
        density: Density,
        textMeasurer: TextMeasurer,
        mathRenderer: MathRenderer,
        diagramStateCache: DiagramStateCache,
        layoutDirection: LayoutDirection,
    ): LayoutEnvironment =
        LayoutEnvironment(
            viewportWidth = viewportWidth,
            blockSpacing = blockSpacing,
            markdownTheme = state.theme,
            codeTheme = state.codeTheme,
            onLinkClick = onLinkClick,
            onFootnoteClick = onFootnoteClick,
            density = density,
            layoutDirection = layoutDirection,
            textMeasurer = textMeasurer,
            mathRenderer = mathRenderer,
            compileEnvironment = buildCompileEnvironment(state),
            diagramStateCache = diagramStateCache,
            inlineLayoutRuntime = layoutFactory,
            inlineLayoutEpoch = LayoutCacheKeyFactory.create(
                theme = state.theme,
                codeTheme = state.codeTheme,
                directiveRegistry = state.directiveRegistry,
                config = state.config,
                onLinkClick = onLinkClick,
                onFootnoteClick = onFootnoteClick,
                density = density,
                textMeasurer = textMeasurer,
                mathRenderer = mathRenderer,
            ),
        )
}
