/*
 * Paints a laid-out markdown document in Jetpack Compose by sending each block to the renderer for
 * its type. paintBlock handles the LayoutBlock subtypes from the layout pass, and a
 * RenderBlockModel goes on to paintRenderBlock, which switches on the doc.model block it wraps.
 * Nested content recurses through four helpers. The Layout pair re-enters paintBlock, while the
 * Render pair wraps each bare BlockModel with paintCompiledBlock and re-enters paintRenderBlock.
 * The Column variants add theme block spacing, and the Children variants emit bare keyed items
 * into whatever layout the caller opens. Separately, prefetchNextMarkdownBlock reports the scroll
 * position to a BlockSource.
 */
package app.markdown.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.flow.distinctUntilChanged
import app.layout.BlockSource
import app.layout2.LayoutBlock
import app.layout2.LayoutColumnsBlockModel
import app.layout2.LayoutDefinitionListBlockModel
import app.layout2.LayoutFigureBlockModel
import app.layout2.LayoutFootnoteBlockModel
import app.layout2.LayoutInlineBlockModel
import app.layout2.LayoutListBlockModel
import app.layout2.LayoutRect
import app.layout2.RenderBlockModel
import app.layout2.WidgetBlockModel
import app.layout2.BibliographyBlockModel as LayoutBibliographyBlockModel
import app.layout2.TocBlockModel as LayoutTocBlockModel
import app.layout2.TabBlockModel as LayoutTabBlockModel
import app.layout2.TableBlockModel as LayoutTableBlockModel
import app.markdown.block.AdmonitionRenderer
import app.markdown.block.RenderBibliographyLayoutBlockModel
import app.markdown.block.BlockQuoteRenderer
import app.markdown.block.FencedCodeBlockRenderer
import app.markdown.block.CustomContainerRenderer
import app.markdown.block.RenderDiagramBlockWidgetModel
import app.markdown.block.FigureRenderer
import app.markdown.block.MathBlockRenderer
import app.markdown.block.MiscRenderers
import app.markdown.block.PageBreakRenderer
import app.markdown.block.RenderTabLayoutBlockModel
import app.markdown.block.TableRenderer
import app.markdown.block.ThematicBreakRenderer
import app.markdown.block.RenderColumnsLayoutBlockModel
import app.markdown.block.renderDirectiveFallbackBlockModel
import app.markdown.block.RenderColumnsLayoutGroupModel
import app.markdown.block.renderListBlock
import app.markdown.block.renderListLayoutBlock
import app.tormerio.PlacedRun
import app.selection.SelectableModifiers
import app.selection.SelectionController
import app.selection.LocalSelectionController
import markdown.renderer.LocalMarkdownTheme as defaultTheme
import markdown.renderer.LocalDirectiveRegistry
import doc.model.AdmonitionBlockModel
import doc.model.BlockModel
import doc.model.BlockQuoteBlockModel
import doc.model.CodeBlockModel
import doc.model.ColumnsLayoutBlockModel
import doc.model.CustomContainerBlockModel
import doc.model.DefinitionListBlockModel
import doc.model.DiagramBlockModel
import doc.model.DiagramBlockWidgetModel
import doc.model.DirectiveBlockModel
import doc.model.FallbackContainerBlockModel
import doc.model.FallbackLeafBlockModel
import doc.model.FigureBlockModel
import doc.model.FootnoteDefinitionBlockModel
import doc.model.HeadingBlockModel
import doc.model.HtmlBlockModel
import doc.model.HtmlContainerBlockModel
import doc.model.HtmlParagraphBlockModel
import doc.model.ListBlockModel
import doc.model.MathBlockModel
import doc.model.PageBreakBlockModel
import doc.model.ParagraphBlockModel
import doc.model.MathBlockWidgetModel
import doc.model.CodeBlockWidgetModel
import doc.model.TabBlockModel
import doc.model.TableBlockModel
import doc.model.ThematicBreakBlockModel
import doc.model.TocBlockModel
import doc.model.TocEntryBlockModel
import doc.model.BibliographyDefinitionBlockModel
import app.markdown.block.RenderBibliographyBlockModel
import app.markdown.block.RenderTabBlockModel
import ui.dimens.DimensionTokens
import factory.MarkdownComponents

/**
 * The effect restarts when document, state or documentStartIndex changes, so a new list state or
 * offset starts a fresh flow. snapshotFlow re-reads layoutInfo whenever the list's layout changes.
 * distinctUntilChanged drops repeated values, so scrolling while the same item stays last visible
 * emits nothing. documentStartIndex is the list index where the document's first block sits.
 */
@Composable
internal fun prefetchNextMarkdownBlock(
    document: BlockSource,
    state: LazyListState,
    documentStartIndex: Int,
) {
    // Follows the last visible list item and hands its document-relative index to the document.
    LaunchedEffect(document, state, documentStartIndex) {
        snapshotFlow { document.lastBlockIndex(state, documentStartIndex) }
            .distinctUntilChanged()
            .collect(PrefetchCollector(document))
    }
}

/**
 * Shifts the last visible list index into document numbering, e.g. item 12 with documentStartIndex
 * 3 gives 9. It is null when no item is visible, and negative when the last visible item lies
 * before the document start.
 */
private fun BlockSource.lastBlockIndex(
    state: LazyListState,
    documentStartIndex: Int,
): Int? = state.layoutInfo.visibleItemsInfo.lastOrNull()
    ?.let { it.index - documentStartIndex }

/**
 * Dispatches a laid-out block by type, always at full width. Leaf-like blocks (widget, table,
 * figure, TOC, bibliography) get the selection modifier built from the ambient controller.
 * Container blocks instead get painter callbacks for their nested blocks and no selection modifier
 * here. Inline blocks attach selection themselves in paintInlineBlock.
 */
@Composable
internal fun paintBlock(block: LayoutBlock) {
    // Container renderers that arrange items themselves (list, definition list, footnote) get
    // paintLayoutBlockChildren. Columns and tabs get paintLayoutBlockColumn, so each group they
    // render is its own spaced column.
    when (block) {
        is RenderBlockModel -> paintRenderBlock(block)
        is WidgetBlockModel -> paintWidgetBlock(
            block = block,
            modifier = SelectableModifiers.applySelection(
                Modifier.fillMaxWidth(),
                block,
                LocalSelectionController.current,
            ),
        )

        is LayoutListBlockModel -> renderListLayoutBlock(
            block = block,
            childPainter = ::paintLayoutBlockChildren,
            modifier = Modifier.fillMaxWidth(),
        )

        is LayoutColumnsBlockModel -> RenderColumnsLayoutGroupModel(
            model = block,
            renderChildren = ::paintLayoutBlockColumn,
            modifier = Modifier.fillMaxWidth(),
        )

        is LayoutTableBlockModel -> TableRenderer.renderTableLayoutBlock(
            block,
            modifier = SelectableModifiers.applySelection(
                Modifier.fillMaxWidth(),
                block,
                LocalSelectionController.current,
            ),
        )

        is LayoutDefinitionListBlockModel -> MiscRenderers.renderDefinitionListLayoutBlock(
            block = block,
            blocks = ::paintBlock,
            children = ::paintLayoutBlockChildren,
            modifier = Modifier.fillMaxWidth(),
        )

        is LayoutFigureBlockModel -> FigureRenderer.renderFigureLayoutBlockModel(
            block = block,
            modifier = SelectableModifiers.applySelection(
                Modifier.fillMaxWidth(),
                block,
                LocalSelectionController.current,
            ),
        )

        is LayoutTocBlockModel -> MiscRenderers.renderTocLayoutBlock(
            block,
            modifier = SelectableModifiers.applySelection(
                Modifier.fillMaxWidth(),
                block,
                LocalSelectionController.current,
            ),
        )

        is LayoutBibliographyBlockModel -> RenderBibliographyLayoutBlockModel(
            model = block,
            modifier = SelectableModifiers.applySelection(
                Modifier.fillMaxWidth(),
                block,
                LocalSelectionController.current,
            ),
        )

        is LayoutTabBlockModel -> RenderTabLayoutBlockModel(
            model = block,
            renderChildren = ::paintLayoutBlockColumn,
            modifier = Modifier.fillMaxWidth(),
        )

        is LayoutFootnoteBlockModel -> MiscRenderers.renderFootnoteLayoutBlock(
            block = block,
            blocks = { paintBlock(it) },
            children = { paintLayoutBlockChildren(it) },
            modifier = Modifier.fillMaxWidth(),
        )

        is LayoutInlineBlockModel -> paintInlineBlock(block)

    }
}

/**
 * Lets a BlockModel that never went through layout reuse paintRenderBlock. The frames are zero
 * rects because nothing placed it, and the wrapper takes the model's own identity, so its stableId
 * matches the key used in paintRenderBlockChildren.
 */
@Composable
private fun paintCompiledBlock(block: BlockModel) {
    paintRenderBlock(
        RenderBlockModel(
            identity = block.identity,
            frame = LayoutRect(0f, 0f, 0f, 0f),
            contentFrame = LayoutRect(0f, 0f, 0f, 0f),
            block = block,
        ),
    )
}

/**
 * Only paintBlock calls this, and it passes a modifier that already carries selection. Each widget
 * subtype is handed that same modifier.
 */
@Composable
private fun paintWidgetBlock(
    block: WidgetBlockModel,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // When the widget is CodeBlockWidgetModel, the code text, language and title come from the widget.
    // Line options come from the wrapped CodeBlockModel if there is one. Otherwise line numbers
    // are shown, counting starts at 1 and no line is highlighted.
    when (val widget = block.widget) {
        is CodeBlockWidgetModel -> FencedCodeBlockRenderer(
            text = widget.code,
            language = widget.language,
            title = widget.title,
            showLineNumbers = (block.block as? CodeBlockModel)?.showLineNumbers ?: true,
            startLine = (block.block as? CodeBlockModel)?.startLine ?: 1,
            highlightedLines = (block.block as? CodeBlockModel)?.highlightedLines ?: emptySet(),
            modifier = modifier,
        )

        is MathBlockWidgetModel ->
            MathBlockRenderer(
                latex = widget.latex,
                modifier = modifier,
            )

        is DiagramBlockWidgetModel -> RenderDiagramBlockWidgetModel(
            model = widget,
            modifier = modifier,
        )
    }
}

/**
 * Nested content comes from two sources. block.children holds LayoutBlocks already attached to the
 * wrapper, and these are painted through the Layout helpers (block quote, admonition, container,
 * directive, fallbacks). Models that own their children (list, columns, definition list, footnote,
 * tabs) get the Render helpers, which wrap each child again. Paragraphs, headings, HTML paragraphs
 * and fallback leaves paint nothing in this function. Only the HTML block gets a selection
 * modifier here.
 */
@Composable
private fun paintRenderBlock(block: RenderBlockModel) {
    when (val model = block.block) {
        is ParagraphBlockModel,
        is HtmlParagraphBlockModel,
        is HeadingBlockModel -> Unit

        is CodeBlockModel -> FencedCodeBlockRenderer(
            model.code,
            model.language,
            model.title,
            model.showLineNumbers,
            model.startLine,
            model.highlightedLines,
            Modifier.fillMaxWidth(),
        )

        is MathBlockModel -> MathBlockRenderer(
            model.latex,
            Modifier.fillMaxWidth()
        )

        is BlockQuoteBlockModel -> BlockQuoteRenderer.renderBlockQuote(
            block = model,
            modifier = Modifier.Companion.fillMaxWidth(),
            content = { paintLayoutBlockColumn(block.children) },
        )

        is ListBlockModel -> renderListBlock(
            block = model,
            childPainterModel = ::paintRenderBlockChildren,
            modifier = Modifier.fillMaxWidth(),
        )

        is TableBlockModel -> TableRenderer.renderTableBlock(
            model,
            Modifier.fillMaxWidth()
        )

        is AdmonitionBlockModel -> AdmonitionRenderer.renderAdmonitionBlock(
            block = model,
            modifier = Modifier.Companion.fillMaxWidth(),
            content = {
                if (model.children.isNotEmpty()) {
                    // The spaced Column is built only when the admonition model has children, so a
                    // childless admonition gets no empty Column.
                    Column(
                        modifier = Modifier.Companion.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(defaultTheme.current.blockSpacing.value.dp),
                        horizontalAlignment = Alignment.Companion.Start,
                    ) { paintLayoutBlockChildren(block.children) }
                }
            },
        )

        is CustomContainerBlockModel -> CustomContainerRenderer.renderBlockModel(
            model,
            modifier = Modifier.Companion.fillMaxWidth(),
            content = {
                if (block.children.isNotEmpty()) {
                    // Here the test is on the wrapper's children, the same list that is painted.
                    // With none, the container renders with empty content.
                    Column(
                        modifier = Modifier.Companion.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(defaultTheme.current.blockSpacing.value.dp),
                        horizontalAlignment = Alignment.Companion.Start,
                    ) { paintLayoutBlockChildren(block.children) }
                }
            },
        )

        is ColumnsLayoutBlockModel -> RenderColumnsLayoutBlockModel(
            model = model,
            renderChildren = ::paintRenderBlockColumn,
            modifier = Modifier.Companion.fillMaxWidth(),
        )

        is DefinitionListBlockModel -> MiscRenderers.renderDefinitionListBlock(
            block = model,
            children = ::paintRenderBlockChildren,
            modifier = Modifier.Companion.fillMaxWidth(),
        )

        is HtmlBlockModel -> MiscRenderers.renderHtmlBlock(
            model,
            modifier = SelectableModifiers.applySelection(
                Modifier.Companion.fillMaxWidth(),
                block,
                LocalSelectionController.current,
            ),
        )

        is FootnoteDefinitionBlockModel -> MiscRenderers.renderFootnoteDefinitionBlock(
            block = model,
            modifier = Modifier.Companion.fillMaxWidth(),
            blocks = { paintRenderBlockChildren(it) },
            children = { paintRenderBlockColumn(it) },
        )

        is TocBlockModel -> {
            // An empty table of contents emits nothing at all, not even a Column.
            if (model.entries.isNotEmpty()) {
                val theme = defaultTheme.current
                val tocEntries: List<TocEntryBlockModel> = model.entries
                // Entries sit half the theme block spacing apart, e.g. a blockSpacing of 16 gives
                // 8.dp.
                Column(
                    modifier = Modifier.Companion.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(theme.blockSpacing.value.dp / 2),
                    horizontalAlignment = Alignment.Companion.Start,
                ) {
                    // The indent is two spaces per level beyond the first, and level 0 or 1 clamps
                    // to no indent. A level-3 entry "Setup" reads as four spaces, then "• Setup".
                    // The text is drawn in the theme link color.
                    tocEntries.forEach { entry: TocEntryBlockModel ->
                        Text(
                            text = "  ".repeat((entry.level - 1).coerceAtLeast(0)) + "• " + entry.text,
                            style = defaultTheme.current.bodyStyle,
                            color = defaultTheme.current.linkColor,
                        )
                    }
                }
            }
        }

        is PageBreakBlockModel -> PageBreakRenderer(Modifier.Companion.fillMaxWidth())

        is DirectiveBlockModel -> {
            // The registry comes from a composition local, keyed by tag name. A null result means
            // no renderer is registered, so the fallback branch runs.
            val renderer = LocalDirectiveRegistry.current.lookup(model.tagName)
            // A registered renderer gets the children as a spaced column, the fallback gets them unwrapped.
            if (renderer != null) {
                val content: (@Composable () -> Unit)? =
                    if (block.children.isNotEmpty()) {
                        @Composable { paintLayoutBlockColumn(block.children) }
                    } else null
                // Tag name, args and the optional content are bundled by
                // MarkdownComponents.createComposable before the registered renderer receives
                // them. Content is null when the wrapper has no children.
                renderer(MarkdownComponents.createComposable(model.tagName, model.args, content))
            } else {
                val content: (@Composable () -> Unit)? =
                    if (block.children.isNotEmpty()) {
                        @Composable { paintLayoutBlockChildren(block.children) }
                    } else null
                // The fallback also gets null content when there are no children, plus a
                // full-width modifier that carries no selection.
                renderDirectiveFallbackBlockModel(
                    model.tagName,
                    model.args,
                    Modifier.Companion.fillMaxWidth(),
                    content
                )
            }
        }

        is TabBlockModel -> RenderTabBlockModel(
            model = model,
            renderChildren = ::paintRenderBlockColumn,
            modifier = Modifier.Companion.fillMaxWidth(),
        )

        is BibliographyDefinitionBlockModel -> RenderBibliographyBlockModel(
            model = model,
            modifier = Modifier.Companion.fillMaxWidth(),
        )

        is FigureBlockModel -> FigureRenderer.renderFigureBlockModel(
            block = model,
            modifier = Modifier.Companion.fillMaxWidth(),
        )

        is DiagramBlockModel -> RenderDiagramBlockWidgetModel(
            model.widget as DiagramBlockWidgetModel,
            Modifier.Companion.fillMaxWidth()
        )

        is ThematicBreakBlockModel -> ThematicBreakRenderer(Modifier.Companion.fillMaxWidth())
        is FallbackContainerBlockModel -> {
            // An unrecognised container paints only its laid-out children in a spaced column, so a
            // childless one paints nothing.
            if (block.children.isNotEmpty()) {
                Column(
                    modifier = Modifier.Companion.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(defaultTheme.current.blockSpacing.value.dp),
                    horizontalAlignment = Alignment.Companion.Start,
                ) { paintLayoutBlockChildren(block.children) }
            }
        }

        is HtmlContainerBlockModel -> {
            // HTML containers are handled like the fallback container: a spaced column of
            // children, or nothing when there are none.
            if (block.children.isNotEmpty()) {
                Column(
                    modifier = Modifier.Companion.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(defaultTheme.current.blockSpacing.value.dp),
                    horizontalAlignment = Alignment.Companion.Start,
                ) { paintLayoutBlockChildren(block.children) }
            }
        }

        is FallbackLeafBlockModel -> Unit
    }
}

/**
 * Paints one inline text block inside a full-width Column. The selection modifier is on the
 * Column, so it covers both the text and the optional divider.
 */
@Composable
private fun paintInlineBlock(block: LayoutInlineBlockModel) {
    val controller = LocalSelectionController.current
    // Glyph positions are only reported while a selection controller is active.
    val onGlyphsReady =
        if (controller != null && controller.hasSelection) {
            // Keyed on the block's stableId and the controller, so the same callback instance
            // survives recompositions and is rebuilt only when either changes. Each call forwards
            // the placed glyph runs and the text layout result to the controller under this
            // block's id.
            remember(block.identity.stableId, controller) {
                { glyphs: List<PlacedRun>, metrics: TextLayoutResult ->
                    controller.updateCharPositions(block.identity.stableId, glyphs, metrics)
                }
            }
        } else {
            // Without a controller, or while nothing is selected, no callback is passed and glyph
            // positions are not sent.
            null
        }

    Column(
        modifier = SelectableModifiers.applySelection(
            Modifier.fillMaxWidth(),
            block,
            controller,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Receives the glyph callback, or null as chosen above.
        PaintInlineLayoutContent(
            block = block,
            modifier = Modifier.fillMaxWidth(),
            onTextItemLayout = onGlyphsReady,
        )
        if (block.showDivider) {
            // Drawn below the text with DimensionTokens.headingDividerSpacing of space above it, in the theme
            // divider thickness and color.
            HorizontalDivider(
                modifier = Modifier.padding(top = DimensionTokens.headingDividerSpacing),
                thickness = defaultTheme.current.dividerThickness,
                color = defaultTheme.current.dividerColor,
            )
        }
    }
}

/**
 * Wraps the keyed render children in a full-width Column spaced by the theme blockSpacing.
 * Renderers that need each child group as one spaced unit use this.
 */
@Composable
internal fun paintRenderBlockColumn(blocks: List<BlockModel>) {
    Column(
        modifier = Modifier.Companion.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(defaultTheme.current.blockSpacing.value.dp),
        horizontalAlignment = Alignment.Companion.Start,
    ) { paintRenderBlockChildren(blocks) }
}

/**
 * Emits each BlockModel directly into the caller's layout with no wrapper or spacing, going
 * through paintCompiledBlock. Keying by stableId keeps each child's composition state tied to that
 * block when siblings are inserted, removed or reordered, not to its position.
 */
@Composable
internal fun paintRenderBlockChildren(blocks: List<BlockModel>) {
    blocks.forEach { key(it.identity.stableId) { paintCompiledBlock(it) } }
}

/**
 * The LayoutBlock counterpart of paintRenderBlockColumn: a spaced full-width Column whose items go
 * through paintBlock.
 */
@Composable
internal fun paintLayoutBlockColumn(blocks: List<LayoutBlock>) {
    Column(
        modifier = Modifier.Companion.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(defaultTheme.current.blockSpacing.value.dp),
        horizontalAlignment = Alignment.Companion.Start,
    ) { paintLayoutBlockChildren(blocks) }
}

/**
 * Emits each LayoutBlock through paintBlock in the caller's layout, keyed by stableId so state
 * follows the block rather than its index.
 */
@Composable
internal fun paintLayoutBlockChildren(blocks: List<LayoutBlock>) {
    blocks.forEach { key(it.identity.stableId) { paintBlock(it) } }
}
