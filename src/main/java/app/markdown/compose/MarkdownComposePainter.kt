package app.markdown.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.layout.BlockSource
import app.ui.observeChanges
import markdown.renderer.ColumnMode
import markdown.renderer.LocalMarkdownTheme

/**
 * Paints markdown block nodes as Compose UI.
 *
 * # Column modes
 *
 * The painter supports two vertical layout strategies, selected via
 * [ColumnMode]:
 *
 * - [ColumnMode.StaticColumn] — all blocks are laid out in a single
 *   [Column], which scrolls vertically when [LayoutOptions.enableScroll]
 *   is set and [LayoutOptions.scrollState] holds a scroll state.
 *
 * - [ColumnMode.LazyColumn] — blocks are placed inside a [LazyColumn]
 *   keyed by stable block ids.  Uses the list state from
 *   [LayoutOptions.lazyListState], or a remembered one when none is given.
 *
 * # Block dispatch
 *
 * Each block is rendered by delegating to [paintBlock].
 */
object MarkdownComposePainter : DocumentPainter {

    /**
     * Renders [document] using the layout strategy specified by
     * [LayoutOptions.columnMode].
     *
     * - [ColumnMode.LazyColumn]: Hands the document and list state to
     *   [prefetchNextMarkdownBlock], then renders the header, one item per
     *   block and the footer inside a [LazyColumn].
     *
     * - [ColumnMode.StaticColumn]: Renders the header, all blocks via
     *   [renderStaticItems] and the footer within a [Column].
     *
     * @param document the document to render
     * @param options  layout configuration (mode, modifier, scroll state, lazy state, slots)
     */
    @Composable
    override fun paint(document: BlockSource, options: LayoutOptions) {
        when (options.columnMode) {
            ColumnMode.LazyColumn -> {
                // The fallback state is remembered, so scroll position survives recomposition when
                // no list state is passed in.
                val listState = options.lazyListState ?: rememberLazyListState()

                // The header, when present, is the first list item, so block
                // indices are shifted by one.
                prefetchNextMarkdownBlock(
                    document,
                    listState,
                    if (options.header != null) 1 else 0,
                )

                val composeTheme = LocalMarkdownTheme.current

                LazyColumn(
                    modifier = options.modifier.observeChanges { },
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(composeTheme.blockSpacing),
                ) {
                    populateLazyList(options, document)
                }
            }
            ColumnMode.StaticColumn -> {
                // Scrolling is added only when both conditions hold; otherwise the column is not
                // scrollable.
                val scrollModifier = if (options.enableScroll && options.scrollState != null) {
                    Modifier.verticalScroll(options.scrollState)
                } else {
                    Modifier
                }

                // Modifier order matters: the caller's modifier wraps the scroll, so padding or
                // size set there stays fixed while the content scrolls.
                val combinedModifier = options.modifier
                    .then(scrollModifier)
                    .observeChanges { }

                val composeTheme = LocalMarkdownTheme.current

                Column(
                    modifier = combinedModifier,
                    verticalArrangement = Arrangement.spacedBy(composeTheme.blockSpacing),
                    horizontalAlignment = Alignment.Start,
                ) {
                    options.header?.invoke()
                    // The blocks form a single child of the outer column, so spacing applies at
                    // both levels. With a header, three blocks and a footer, the outer column has
                    // two gaps and the inner column two more.
                    renderStaticItems(document)
                    options.footer?.invoke()
                }
            }
        }
    }

    // ── Slot rendering ────────────────────────────────────────────────

    /**
     * Renders the header slot for [LazyColumn] mode.
     *
     * Marked [Composable] so it can be called inside the [LazyListScope] builder.
     */
    @Composable
    private fun renderHeaderSlot(header: @Composable () -> Unit) {
        header()
    }

    /**
     * Renders the footer slot for [LazyColumn] mode.
     *
     * Marked [Composable] so it can be called inside the [LazyListScope] builder.
     */
    @Composable
    private fun renderFooterSlot(footer: @Composable () -> Unit) {
        footer()
    }

    // ── Private ────────────────────────────────────────────────────────

    /**
     * Populates a [LazyListScope] with items from [document].
     *
     * This non-suspend, non-composable method is called from inside the
     * [LazyColumn] content block to bridge external slot composables
     * (header and footer) with the LazyListScope DSL.
     *
     * Header and footer slots are added as the first and last items
     * respectively.  Block items are added via the [items] builder.
     */
    private fun LazyListScope.populateLazyList(
        options: LayoutOptions,
        document: BlockSource,
    ) {
        // A fixed key lets the header keep its state as blocks change. Its presence is why
        // prefetchNextMarkdownBlock receives an offset of 1.
        options.header?.let { header ->
            item(key = "markdown_header") {
                renderHeaderSlot(header)
            }
        }

        // Keys from stableIdAt must be unique across all blocks and must not equal
        // "markdown_header" or "markdown_footer", because LazyColumn rejects duplicate keys at
        // runtime.
        items(
            count = document.blockCount(),
            key = document::blockKey,
        ) { index ->
            renderItem(document, index)
        }

        options.footer?.let { footer ->
            item(key = "markdown_footer") {
                renderFooterSlot(footer)
            }
        }
    }

    // ── Item renderer ─────────────────────────────────────────────────

    /**
     * Renders a single block item.
     */
    @Composable
    private fun renderItem(
        document: BlockSource,
        index: Int,
    ) {
        paintBlock(document.block(index))
    }

    // ── Static rendering ──────────────────────────────────────────────

    /**
     * Renders all blocks in a full-width [Column] layout, each keyed by
     * its stable id.
     */
    @Composable
    private fun renderStaticItems(
        document: BlockSource,
    ) {
        val composeTheme = LocalMarkdownTheme.current
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(composeTheme.blockSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty document renders no block rows, but the header and footer still appear.
            for (index in 0 until document.blockCount()) {
                val stableId = document.blockKey(index)
                // Keying by stable id keeps each block's remembered state attached to that block
                // when blocks are inserted or removed above it, instead of following its index.
                key(stableId) {
                    paintBlock(document.block(index))
                }
            }
        }
    }
}
