/*
 * Tests StreamingParser together with DocumentCompiler: text is parsed into a node tree, compiled
 * under a RenderCompileEnvironment into a RenderDocumentModel of blocks and metadata, and the
 * assertions inspect that model. One large sample covers every construct checked here, and the
 * same sample fed in small chunks must compile to an equal model. Further cases cover heading
 * numbering, table-of-contents filters, node hashing and identity, emoji options, and lint
 * warnings delivered through LogRegistry.
 */
package parser

import app.diagram.render.DocumentCompiler
import app.diagram.render.NodeHasher
import app.diagram.render.RenderCompileEnvironment
import app.diagram.render.RenderConfigSnapshot
import doc.model.AbbreviationMetadata
import doc.model.AdmonitionBlockModel
import doc.model.BibliographyDefinitionBlockModel
import doc.model.BlockModel
import doc.model.BlockQuoteBlockModel
import doc.model.CodeBlockModel
import doc.model.ColumnsLayoutBlockModel
import doc.model.CustomContainerBlockModel
import doc.model.DefinitionListBlockModel
import doc.model.DefinitionTermBlockModel
import doc.model.DiagramBlockModel
import doc.model.DirectiveBlockModel
import doc.model.DirectiveInlineWidgetModel
import doc.model.FigureBlockModel
import doc.model.FootnoteDefinitionBlockModel
import doc.model.FrontMatterMetadata
import doc.model.HeadingBlockModel
import doc.model.HtmlBlockModel
import doc.model.HtmlContainerBlockModel
import doc.model.InlineCodeWidgetModel
import doc.model.InlineMathWidgetModel
import doc.model.LinkReferenceMetadata
import doc.model.ListBlockModel
import doc.model.MathBlockModel
import doc.model.PageBreakBlockModel
import doc.model.ParagraphBlockModel
import doc.model.RenderDocumentModel
import doc.model.RubyTextWidgetModel
import doc.model.SpanMark
import doc.model.SpoilerWidgetModel
import doc.model.TabBlockModel
import doc.model.TableBlockModel
import doc.model.TextAtom
import doc.model.ThematicBreakBlockModel
import doc.model.TocBlockModel
import doc.model.WidgetAtom
import logging.LogRegistry
import logging.Logger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import table.Alignment.ColumnAlignment

class StreamingParserTest {
    /**
     * trimStart makes the front matter fence the first line, and the dollar-sign template puts a
     * literal dollar into the raw string for inline math.
     */
    private val sample = """
---
title: Sample
---

# Intro {#intro}

Plain *em* **strong** ~~strike~~ ==mark== ++ins++ H~2~O x^2^ `code` [link](https://x.org "T") <https://auto.org> note[^n] cite [@knuth] HTML ${'$'}\sqrt{2}$ ||secret|| {漢字|かんじ} :badge[New]{color="red"} :smile: <kbd>Ctrl</kbd> <u>u</u> <span style="color:red">red</span> <blink>x</blink>\
next line

![Alt text](img.png "Caption")

Setext
======

> quote

- [ ] todo
- [x] done

3. three
4. four

```kotlin title="Main.kt" linenums="5" hl_lines="1 3-4"
fun main() {}
```

    indented

```mermaid
graph TD; A-->B
```

$$
x^2
$$

<div align="center"><p>Hi</p></div>

<custom-tag>
raw
</custom-tag>

---

<!-- pagebreak -->

| a | b |
|:--|--:|
| 1 | 2 |

> [!WARNING] Careful
> alert body

!!! note "Title"
    admonition body

???+ tip
    open body

::: warning Heads up {#w1 .big}
box body
:::

:::: columns
::: column 40%
left
:::
::: column
right
:::
::::

Term
: Description

[^n]: Footnote text.

[TOC max=2 exclude=intro]

:::chart{type="bar"}
data
:::

=== "One"
    first

=== "Two"
    second

[@knuth]: Knuth, TAOCP.

[ref]: /url "t"

*[HTML]: Hyper Text Markup Language
""".trimStart()

    /**
     * Parses and then compiles with heading numbering toggled; passing a parser lets a case use
     * custom options.
     */
    private fun compile(text: String, numbering: Boolean = false, parser: StreamingParser = StreamingParser()): RenderDocumentModel =
        DocumentCompiler.compile(parser.parse(text), RenderCompileEnvironment(config = RenderConfigSnapshot(enableHeadingNumbering = numbering)))

    /**
     * Blocks of one model type, in document order.
     */
    private inline fun <reified T : BlockModel> RenderDocumentModel.all(): List<T> = blocks.filterIsInstance<T>()

    /**
     * Only the text atoms of a paragraph; widget atoms are skipped.
     */
    private fun ParagraphBlockModel.texts(): List<TextAtom> = inline.atoms.filterIsInstance<TextAtom>()

    @Test
    fun `every construct compiles to its model`() {
        val model = compile(sample)
        // Front matter, link reference definitions and abbreviation definitions end up as
        // metadata, not as blocks.
        assertEquals(FrontMatterMetadata("yaml", "title: Sample"), model.metadata.frontMatter)
        assertEquals(listOf(LinkReferenceMetadata("ref", "/url", "t")), model.metadata.linkReferences)
        assertEquals(listOf(AbbreviationMetadata("HTML", "Hyper Text Markup Language")), model.metadata.abbreviations)

        val headings = model.all<HeadingBlockModel>()
        // The ATX heading and the setext heading are both level 1, and the {#intro} attribute is
        // removed from the heading text.
        assertEquals(listOf(1 to "Intro", 1 to "Setext"), headings.map { it.level to (it.inline.atoms.single() as TextAtom).text })

        val paragraph = model.all<ParagraphBlockModel>().first()
        fun marked(kind: String) = paragraph.texts().filter { atom -> atom.marks.any { it.kind == kind } }
        fun textOf(kind: String) = marked(kind).joinToString("") { it.text }
        assertEquals("em", textOf("emphasis"))
        assertEquals("strong", textOf("strong"))
        assertEquals("strike", textOf("strikethrough"))
        assertEquals("mark", textOf("highlight"))
        assertEquals("ins", textOf("inserted"))
        assertEquals("2", textOf("subscript"))
        assertEquals("2", textOf("superscript"))
        assertEquals("Ctrl", textOf("kbd"))
        assertEquals("u", textOf("underline"))
        // The blink tags themselves carry the inline_html mark, so the marked text joins to the
        // tag pair without the x between them.
        assertEquals("<blink></blink>", textOf("inline_html"))
        assertEquals(SpanMark("styled", mapOf("style" to "color:red")), marked("styled").single().marks.single())
        // Both the titled link and the autolink produce link marks that carry their target.
        assertEquals(listOf("https://x.org", "https://auto.org"), marked("link").map { it.marks.single().payload["target"] })
        assertEquals(mapOf("label" to "n"), marked("footnote").single().marks.single().payload)
        assertEquals("knuth", textOf("citation"))
        assertEquals(mapOf("fullText" to "Hyper Text Markup Language"), marked("abbreviation").single().marks.single().payload)
        // A shortcode becomes its emoji, and a trailing backslash produces a newline atom.
        assertTrue(paragraph.texts().any { it.text == "😄" } && paragraph.texts().any { it.text == "\n" })
        val widgets = paragraph.inline.atoms.filterIsInstance<WidgetAtom>().map { it.widget }
        assertEquals("code", widgets.filterIsInstance<InlineCodeWidgetModel>().single().code)
        assertEquals("\\sqrt{2}", widgets.filterIsInstance<InlineMathWidgetModel>().single().latex)
        assertEquals("secret", widgets.filterIsInstance<SpoilerWidgetModel>().single().alternateText)
        assertEquals("漢字" to "かんじ", widgets.filterIsInstance<RubyTextWidgetModel>().single().let { it.base to it.annotation })
        val directive = widgets.filterIsInstance<DirectiveInlineWidgetModel>().single()
        // The inline directive gives its name, its brace attributes as args, and its bracket text
        // as alternateText.
        assertEquals(Triple("badge", mapOf("color" to "red"), "New"), Triple(directive.tagName, directive.args, directive.alternateText))

        assertEquals("img.png" to "Caption", model.all<FigureBlockModel>().single().let { it.imageUrl to it.caption })
        assertEquals(1, model.all<BlockQuoteBlockModel>().size)
        // The first list is the task list and the second the ordered list starting at 3.
        val (tasks, ordered) = model.all<ListBlockModel>()
        assertEquals(listOf(true to false, true to true), tasks.items.map { it.taskListItem to it.checked })
        assertTrue(ordered.ordered && ordered.startNumber == 3 && ordered.items.size == 2)
        val (fenced, indented) = model.all<CodeBlockModel>()
        // The info string supplies title and start line, and hl_lines "1 3-4" expands its range to
        // the set {1, 3, 4}.
        assertEquals(listOf("kotlin", "Main.kt", "fun main() {}", 5, setOf(1, 3, 4)), listOf(fenced.language, fenced.title, fenced.code, fenced.startLine, fenced.highlightedLines))
        assertEquals("indented", indented.code)
        assertEquals("mermaid", model.all<DiagramBlockModel>().single().diagramType)
        assertEquals("x^2", model.all<MathBlockModel>().single().latex)
        assertEquals(1, model.all<HtmlContainerBlockModel>().size)
        // The unknown tag block keeps its raw HTML, while the div becomes an HTML container.
        assertEquals("<custom-tag>\nraw\n</custom-tag>", model.all<HtmlBlockModel>().single().html)
        assertEquals(1, model.all<ThematicBreakBlockModel>().size)
        assertEquals(1, model.all<PageBreakBlockModel>().size)
        val table = model.all<TableBlockModel>().single()
        // ":--" aligns left and "--:" aligns right.
        assertEquals(listOf(ColumnAlignment.LEFT, ColumnAlignment.RIGHT), table.columnAlignments)
        assertEquals(listOf(true, false), table.rows.map { it.isHeader })
        assertEquals(
            listOf(Triple("warning", "Careful", false), Triple("note", "Title", false), Triple("tip", "Tip", true)),
            model.all<AdmonitionBlockModel>().map { Triple(it.type, it.title, it.foldable) },
        )
        val box = model.all<CustomContainerBlockModel>().single()
        // The {#w1 .big} attribute block yields the CSS id and the class list.
        assertEquals(listOf("warning", "Heads up", "w1", listOf("big")), listOf(box.type, box.title, box.cssId, box.cssClasses))
        // A column with no width gives an empty string.
        assertEquals(listOf("40%", ""), model.all<ColumnsLayoutBlockModel>().single().columns.map { it.width })
        assertTrue(model.all<DefinitionListBlockModel>().single().items.first() is DefinitionTermBlockModel)
        assertEquals("n" to 1, model.all<FootnoteDefinitionBlockModel>().single().let { it.label to it.index })
        // With max=2 and exclude=intro, only the Setext heading remains in the TOC.
        assertEquals(listOf("Setext"), model.all<TocBlockModel>().single().entries.map { it.text })
        assertEquals("chart" to mapOf("type" to "bar"), model.all<DirectiveBlockModel>().single().let { it.tagName to it.args })
        assertEquals(listOf("One", "Two"), model.all<TabBlockModel>().single().items.map { it.title })
        assertEquals("Knuth, TAOCP.", model.all<BibliographyDefinitionBlockModel>().single().entries.single().content)
        // The total number of top-level blocks; adding a construct to the sample changes this
        // count.
        assertEquals(27, model.blocks.size)
    }

    @Test
    fun `streaming in chunks gives the same model as parse`() {
        val expected = compile(sample)
        // Runs once without append coalescing and once with a threshold of 16.
        for (threshold in listOf(0, 16)) {
            val parser = StreamingParser(appendCoalesceThreshold = threshold)
            parser.beginStream()
            // Seven-character chunks split tokens and lines at arbitrary points.
            sample.chunked(7).forEach { parser.append(it) }
            val streamed = DocumentCompiler.compile(parser.endStream(), RenderCompileEnvironment())
            assertEquals(expected, streamed)
        }
    }

    @Test
    fun `heading numbering, toc filters and hashes`() {
        val text = "# A\n\n## B\n\n### C {#c}\n\n## D\n\n# E\n\n### F\n\n[TOC min=2 max=3 exclude=b order=desc]\n"
        val model = compile(text, numbering = true)
        // F, a level 3 heading under E with no level 2 between them, is numbered 2.1.1, so a
        // skipped level counts as 1.
        assertEquals(listOf("1", "1.1", "1.1.1", "1.2", "2", "2.1.1"), model.all<HeadingBlockModel>().map { it.numbering })
        // min=2 max=3 drops the level 1 headings, exclude=b drops B by its id, and desc reverses
        // the order; ids are lowercased text unless set explicitly with {#c}.
        assertEquals(listOf("F" to "f", "D" to "d", "C" to "c"), model.all<TocBlockModel>().single().entries.map { it.text to it.id })
        // Without numbering, headings carry a null number.
        assertEquals(null, compile(text).all<HeadingBlockModel>().first().numbering)
        val parser = StreamingParser()
        // A change inside inline code changes the hash, while the same input parsed twice hashes
        // the same.
        assertNotEquals(NodeHasher.hashNode(parser.parse("Same `code`")), NodeHasher.hashNode(parser.parse("Same `cone`")))
        assertEquals(NodeHasher.hashNode(parser.parse("Same")), NodeHasher.hashNode(parser.parse("Same")))
    }

    @Test
    fun `toc and renumbered headings change identity with the headings they show`() {
        fun toc(text: String) = compile(text).all<TocBlockModel>().single().identity
        // The TOC identity changes when a listed heading's text changes, even by extending it.
        assertNotEquals(toc("[TOC]\n\n# Render a Markdo\n"), toc("[TOC]\n\n# Render a Markdown file\n"))
        fun last(text: String) = compile(text, numbering = true).all<HeadingBlockModel>().last().identity
        // B keeps its text but moves from 1.2 to 2.1, and its identity changes with the number.
        assertNotEquals(last("# X\n\n## A\n\n## B\n"), last("# X\n\n# A\n\n## B\n"))
    }

    @Test
    fun `emoji shortcodes, custom emoji, emoticons and linting`() {
        fun text(parser: StreamingParser) =
            compile(":parrot: :smile: :nope: :) ok:)", parser = parser).all<ParagraphBlockModel>().single().texts().joinToString("") { it.text }
        // An unknown shortcode stays literal, and an emoticon attached to a word, as in "ok:)", is
        // not converted.
        assertEquals("🦜 😄 :nope: 🙂 ok:)", text(StreamingParser(customEmojis = mapOf("parrot" to "🦜"), enableAsciiEmoticons = true)))
        // Default options convert only built-in shortcodes.
        assertEquals(":parrot: 😄 :nope: :) ok:)", text(StreamingParser()))

        val warnings = mutableListOf<String>()
        LogRegistry.install(object : Logger {
            override fun debug(tag: String, message: String) = Unit
            override fun warn(tag: String, message: String) {
                warnings += message
            }
        })
        try {
            // With linting off, a skipped heading level logs nothing.
            StreamingParser().parse("# A\n\n### C\n")
            assertTrue(warnings.isEmpty())
            StreamingParser(enableLinting = true).parse("# A\n\n### C\n\n![](x.png)\n")
            // Two warnings are expected for this input, which adds an image with empty alt text to
            // the skipped heading level.
            assertEquals(2, warnings.size)
        } finally {
            // Done in finally so a failure does not leave this logger installed for later cases.
            LogRegistry.install(null)
        }
    }
}
