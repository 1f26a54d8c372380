/*
 * Parses Markdown text with a StreamingParser, compiles it into a RenderDocumentModel through
 * RendererFacade, and lays it out in two ways: eagerly with render, which returns every block, and
 * lazily with prepare, which is queried block by block. The first test feeds a sample holding
 * every block kind and checks that both paths agree on each top-level block's layout type,
 * identity and frame. It also checks that every frame stays inside the viewport and that each
 * child stays inside its parent. The second test checks block spacing, heading dividers and
 * heading numbering on the eager path.
 */
package app.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import app.layout2.BibliographyBlockModel
import app.layout2.LayoutBlock
import app.layout2.LayoutColumnsBlockModel
import app.layout2.LayoutDefinitionDescriptionGroup
import app.layout2.LayoutDefinitionListBlockModel
import app.layout2.LayoutDefinitionTermGroup
import app.layout2.LayoutFigureBlockModel
import app.layout2.LayoutFootnoteBlockModel
import app.layout2.LayoutInlineBlockModel
import app.layout2.LayoutListBlockModel
import app.layout2.LayoutRect
import app.layout2.RenderBlockModel
import app.layout2.TabBlockModel as LayoutTabBlockModel
import app.layout2.TableBlockModel as LayoutTableBlockModel
import app.layout2.TextRun
import app.layout2.TocBlockModel as LayoutTocBlockModel
import app.layout2.WidgetBlockModel
import directive.DirectiveRegistry
import doc.model.AdmonitionBlockModel
import doc.model.BibliographyDefinitionBlockModel
import doc.model.BlockModel
import doc.model.BlockQuoteBlockModel
import doc.model.CodeBlockModel
import doc.model.ColumnsLayoutBlockModel
import doc.model.CustomContainerBlockModel
import doc.model.DefinitionListBlockModel
import doc.model.DiagramBlockModel
import doc.model.DirectiveBlockModel
import doc.model.FigureBlockModel
import doc.model.FootnoteDefinitionBlockModel
import doc.model.HeadingBlockModel
import doc.model.HtmlParagraphBlockModel
import doc.model.ListBlockModel
import doc.model.MathBlockModel
import doc.model.PageBreakBlockModel
import doc.model.ParagraphBlockModel
import doc.model.RenderDocumentModel
import doc.model.TabBlockModel
import doc.model.TableBlockModel
import doc.model.ThematicBreakBlockModel
import doc.model.TocBlockModel
import markdown.renderer.DiagramStateCache
import markdown.renderer.MarkdownConfig
import markdown.renderer.MarkdownTheme
import math.MathRenderer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import parser.StreamingParser
import renderer.RendererFacade
import renderer.RendererFacadeState

class LayoutEngineTest {
    /**
     * Viewport width passed to render and prepare; checkTree also uses it as the right bound that
     * every frame must stay within.
     */
    private val width = 600f
    /**
     * Gap expected between consecutive top-level blocks, checked in
     * blockSpacingHeadingDividersAndNumbering.
     */
    private val spacing = 12f
    /**
     * A density of 1 makes dp and pixel values equal, so frame numbers can be compared directly
     * with width and spacing.
     */
    private val density = Density(1f)
    private val facade = RendererFacade()

    /**
     * The state is returned with the model because render and prepare must receive the same state
     * the model was compiled with. The parser is built from the same config, so flavour, emoji and
     * linting settings match the compile step.
     */
    private fun compile(text: String, config: MarkdownConfig = MarkdownConfig.DEFAULT): Pair<RenderDocumentModel, RendererFacadeState> {
        val state = RendererFacadeState(
            theme = MarkdownTheme.empty(),
            config = config,
            codeTheme = null,
            imageRenderer = null,
            onLinkClick = null,
            directiveRegistry = DirectiveRegistry.default(),
            isStreaming = false,
            enableSelection = false,
        )
        val parser = StreamingParser(
            flavour = config.flavour,
            customEmojis = config.customEmojiMap,
            enableAsciiEmoticons = config.enableAsciiEmoticons,
            enableLinting = config.enableLinting,
            appendCoalesceThreshold = config.appendCoalesceThreshold,
        )
        return facade.compile(parser.parse(text), state) to state
    }

    /**
     * One measurer is shared by every render and prepare call in the class.
     */
    private val textMeasurer = TextMeasurer(createFontFamilyResolver(), density, LayoutDirection.Ltr)

    /**
     * A fresh MathRenderer and DiagramStateCache are built on each call, so no cached math or
     * diagram state carries over between the eager and lazy layouts.
     */
    private fun render(model: RenderDocumentModel, state: RendererFacadeState) = facade.render(
        model, state, width, spacing, null, null, density, textMeasurer, MathRenderer(density), DiagramStateCache(),
        LayoutDirection.Ltr,
    )

    /**
     * Takes exactly the same arguments as render, so any difference between the two results comes
     * from the lazy path itself.
     */
    private fun prepare(model: RenderDocumentModel, state: RendererFacadeState) = facade.prepare(
        model, state, width, spacing, null, null, density, textMeasurer, MathRenderer(density), DiagramStateCache(),
        LayoutDirection.Ltr,
    )

    /** The layout model each block kind is laid out into. */
    private fun layoutTypeOf(block: BlockModel): Class<out LayoutBlock> = when (block) {
        is ParagraphBlockModel, is HeadingBlockModel, is HtmlParagraphBlockModel -> LayoutInlineBlockModel::class.java
        is CodeBlockModel, is MathBlockModel, is DiagramBlockModel -> WidgetBlockModel::class.java
        is ListBlockModel -> LayoutListBlockModel::class.java
        is TableBlockModel -> LayoutTableBlockModel::class.java
        is DefinitionListBlockModel -> LayoutDefinitionListBlockModel::class.java
        is FigureBlockModel -> LayoutFigureBlockModel::class.java
        is FootnoteDefinitionBlockModel -> LayoutFootnoteBlockModel::class.java
        is ColumnsLayoutBlockModel -> LayoutColumnsBlockModel::class.java
        is TabBlockModel -> LayoutTabBlockModel::class.java
        is TocBlockModel -> LayoutTocBlockModel::class.java
        is BibliographyDefinitionBlockModel -> BibliographyBlockModel::class.java
        else -> RenderBlockModel::class.java
    }

    /**
     * Flattens a layout block's nested blocks into one list so checkTree can walk them. List
     * items, columns and tabs give up their children in order, and a footnote contributes its
     * optional lead child before its trailing children. Any other kind reports no children, so
     * checkTree stops there.
     */
    private fun childrenOf(block: LayoutBlock): List<LayoutBlock> = when (block) {
        is RenderBlockModel -> block.children
        is LayoutListBlockModel -> block.items.flatMap { it.children }
        is LayoutColumnsBlockModel -> block.columns.flatMap { it.children }
        is LayoutTabBlockModel -> block.tabs.flatMap { it.children }
        is LayoutFootnoteBlockModel -> listOfNotNull(block.leadChild) + block.trailingChildren
        is LayoutDefinitionListBlockModel -> block.items.flatMap {
            // This when has no else branch, so it compiles only while these two group types cover
            // every definition item; a new group kind must be handled here.
            when (it) {
                is LayoutDefinitionTermGroup -> listOf(it.inline)
                is LayoutDefinitionDescriptionGroup -> it.children
            }
        }
        else -> emptyList()
    }

    /**
     * Allows half a pixel of slack on every edge to absorb float rounding. For example, a child
     * whose left edge is 99.7 still fits inside a parent whose left edge is 100.
     */
    private fun LayoutRect.contains(other: LayoutRect) =
        other.left >= left - 0.5f && other.left + other.width <= left + width + 0.5f &&
            other.top >= top - 0.5f && other.top + other.height <= top + height + 0.5f

    /**
     * Recurses through the whole tree. Every frame must start at or after x = 0 and end within
     * width plus half a pixel, and every child must lie inside its parent by the contains rule.
     */
    private fun checkTree(block: LayoutBlock) {
        assertTrue(block.frame.left >= 0f && block.frame.left + block.frame.width <= width + 0.5f, "outside viewport: $block")
        childrenOf(block).forEach { child ->
            assertTrue(block.frame.contains(child.frame), "child ${child.frame} outside parent ${block.frame}")
            checkTree(child)
        }
    }

    /**
     * Holds one sample of each block kind the first test expects, from front matter to
     * abbreviation definitions. Removing a sample makes that test fail with a "no … compiled"
     * message.
     */
    private val everyBlock = """
        |---
        |title: All blocks
        |---
        |
        |# Title
        |
        |Setext heading
        |==============
        |
        |A paragraph with *emphasis*, `code` and a note.[^1]
        |
        |> A quote.
        |
        |- one
        |- [x] done
        |
        |1. first
        |2. second
        |
        |```kotlin title="Main.kt"
        |fun main() {}
        |```
        |
        |    indented code
        |
        |```mermaid
        |graph TD
        |  A --> B
        |```
        |
        |$$
        |x^2
        |$$
        |
        |<div align="center">
        |HTML block
        |</div>
        |
        |---
        |
        |<!-- pagebreak -->
        |
        || A | B |
        ||:--|--:|
        || 1 | 2 |
        |
        |> [!NOTE]
        |> An alert.
        |
        |??? note "Folded"
        |    Admonition body.
        |
        |::: warning Careful {#c .x}
        |Container body.
        |:::
        |
        |:::: columns
        |::: column 40%
        |Left.
        |:::
        |::: column
        |Right.
        |:::
        |::::
        |
        |Term
        |: Description.
        |
        |[^1]: The footnote.
        |
        |[TOC]
        |
        |:::chart{kind="bar"}
        |Directive body.
        |:::
        |
        |=== "One"
        |    First tab.
        |
        |=== "Two"
        |    Second tab.
        |
        |[@knuth]: The Art of Computer Programming.
        |
        |![Alt text](image.png "A caption")
        |
        |[ref]: /url "t"
        |*[HTML]: Hyper Text Markup Language
        |""".trimMargin()

    @Test
    fun everyBlockKindLaysOutThroughRenderAndPrepare() {
        val (model, state) = compile(everyBlock)
        // Only top-level blocks are collected here, so a kind that appears only nested inside
        // another block would not count as compiled.
        val kinds = model.blocks.map { it::class }.toSet()
        listOf(
            HeadingBlockModel::class, ParagraphBlockModel::class, BlockQuoteBlockModel::class, ListBlockModel::class,
            CodeBlockModel::class, DiagramBlockModel::class, MathBlockModel::class, ThematicBreakBlockModel::class,
            PageBreakBlockModel::class, TableBlockModel::class, AdmonitionBlockModel::class,
            CustomContainerBlockModel::class, ColumnsLayoutBlockModel::class, DefinitionListBlockModel::class,
            FootnoteDefinitionBlockModel::class, TocBlockModel::class, DirectiveBlockModel::class,
            TabBlockModel::class, BibliographyDefinitionBlockModel::class, FigureBlockModel::class,
        ).forEach { assertTrue(it in kinds, "no ${it.simpleName} compiled") }

        // The eager result lists every block at once; the prepared one is asked for its count and
        // then for each block by index.
        val rendered = render(model, state).blocks
        val prepared = prepare(model, state)
        assertEquals(model.blocks.size, rendered.size)
        assertEquals(model.blocks.size, prepared.blockCount())
        model.blocks.forEachIndexed { index, block ->
            val laid = rendered[index]
            val lazy = prepared.block(index)
            // Kinds that layoutTypeOf does not list, such as quotes, admonitions and breaks, are
            // expected to lay out as a plain RenderBlockModel.
            assertEquals(layoutTypeOf(block), laid.javaClass, "block $index: $block")
            assertEquals(laid.javaClass, lazy.javaClass)
            assertEquals(block.identity, laid.identity)
            assertEquals(laid.identity, lazy.identity)
            // A lazily prepared block is positioned at top 0, while a rendered block is stacked
            // below the ones before it. Zeroing the rendered top lets the two frames match. For
            // example, a second block rendered at the first block's height plus 12 must equal its
            // lazy frame at 0.
            assertEquals(laid.frame.copy(top = 0f), lazy.frame)
            // Both trees are checked, because the lazy path builds its own children rather than
            // sharing the eager ones.
            checkTree(laid)
            checkTree(lazy)
        }
    }

    @Test
    fun blockSpacingHeadingDividersAndNumbering() {
        // Numbering is off in the default config, so it is switched on here to produce the "1",
        // "1.1" and "1.1.1" prefixes asserted below.
        val (model, state) = compile(
            "# One\n\n## Two\n\n### Three\n\nText.\n",
            MarkdownConfig(enableHeadingNumbering = true),
        )
        // The cast holds because the input has only headings and a paragraph, which all lay out as
        // LayoutInlineBlockModel; any other layout would throw here.
        val blocks = render(model, state).blocks.map { it as LayoutInlineBlockModel }
        // Each block starts one block spacing below the one before it.
        blocks.zipWithNext { above, below ->
            assertEquals(above.frame.top + above.frame.height + spacing, below.frame.top, 0.01f)
        }
        // Only the level 1 and level 2 headings carry a divider; the level 3 heading and the
        // paragraph do not.
        assertEquals(listOf(true, true, false, false), blocks.map { it.showDivider })
        // Rebuilds each block's visible text by joining the text of its TextRuns across all of its
        // lines.
        val texts = blocks.map { block ->
            block.lines.flatMap { it.runs }.filterIsInstance<TextRun>().joinToString("") { it.text.text }
        }
        // The numbering prefix and a space are part of the laid-out heading text, while the
        // paragraph gets no number.
        assertEquals(listOf("1 One", "1.1 Two", "1.1.1 Three", "Text."), texts)
    }
}
