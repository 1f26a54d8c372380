/*
 * Turns a commonmark-java tree, including the parser's custom block and inline nodes, into the ast
 * tree in two passes. The first pass, collect, walks the whole tree to number footnote references
 * and gather abbreviations and link reference definitions. The abbreviation pattern is then built
 * from what it found. The second pass maps blocks through block and inlines through inline,
 * recursing into children, while group merges neighbouring tabs, bibliography entries and
 * definition lists. The result carries the collected maps and a hash of the source.
 */
package parser

import app.hash.Fnv1a
import ast.AbbreviationNode
import ast.Admonition
import ast.HtmlTagNode
import ast.FootnoteDefinitionNode
import ast.CustomContainerNode
import ast.FrontMatterNode
import ast.PageBreakNode
import ast.SetextHeadingNode
import ast.MarkedSpanNode
import ast.CellNode
import ast.DefinitionDescriptionNode
import ast.ColumnNode
import ast.DefinitionListNode
import ast.DefinitionTermNode
import ast.CodeNode
import ast.HtmlBlockNode
import ast.AlertNode
import ast.DirectiveNode
import ast.DocumentNode
import ast.Emoji
import ast.IndentedCodeNode
import ast.Footnote
import ast.BlockDirectiveNode
import ast.ParagraphNode
import ast.TabNode
import ast.DiagramNode
import ast.LinkReferenceNode
import ast.AbbreviationDefinitionNode
import ast.ImageNode
import ast.ListItemNode
import ast.InlineMath
import ast.ColumnsNode
import ast.LineBreak
import ast.LinkNode
import ast.ListNode
import ast.BibliographyEntryNode
import ast.BibliographyNode
import ast.MathBlockNode
import ast.Node
import ast.AtxHeadingNode
import ast.TocNode
import ast.CitationNode
import ast.RowNode
import ast.RubyNode
import ast.FencedCodeNode
import ast.ThematicBreakNode
import ast.Spoiler
import ast.TableBodyNode
import ast.TableHeadNode
import ast.TableNode
import ast.TextRunNode
import ast.TabSetNode
import org.commonmark.ext.footnotes.FootnoteDefinition
import org.commonmark.ext.footnotes.FootnoteReference
import org.commonmark.ext.front.matter.YamlFrontMatterBlock
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableBody
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.ins.Ins
import org.commonmark.ext.task.list.items.TaskListItemMarker
import org.commonmark.node.BlockQuote
import org.commonmark.node.Code
import org.commonmark.node.Document
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.LinkReferenceDefinition
import org.commonmark.node.ListBlock
import org.commonmark.node.ListItem
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import table.Alignment.ColumnAlignment
import org.commonmark.node.BulletList as CmBulletList
import org.commonmark.node.Emphasis as CmEmphasis
import org.commonmark.node.Node as CmNode
import org.commonmark.node.OrderedList as CmOrderedList

/** Converts one parsed commonmark document into the ast tree. */
internal class AstConverter(private val source: String) {
    private val lines = source.lines()
    /**
     * Maps each footnote label to its display number. References fill it during collect, and
     * unreferenced definitions are appended in footnote.
     */
    private val footnoteNumbers = LinkedHashMap<String, Int>()
    private val footnotes = LinkedHashMap<String, FootnoteDefinitionNode>()
    /**
     * Keyed by lowercased label; putIfAbsent keeps the first definition of a label.
     */
    private val linkReferences = LinkedHashMap<String, LinkReferenceNode>()
    /**
     * Keyed by exact abbreviation text; a later definition of the same text replaces the earlier
     * one.
     */
    private val abbreviations = LinkedHashMap<String, AbbreviationDefinitionNode>()
    private var abbreviationPattern: Regex? = null

    fun convert(document: Document): DocumentNode {
        // collect must run before the pattern is built and before blocks, because inline reads
        // footnote numbers and text reads the abbreviation pattern.
        collect(document)
        // Alternatives are ordered longest first so a longer abbreviation wins over its prefix:
        // keys HTML and HTML5 are tried as HTML5 before HTML. The lookarounds keep matches off
        // parts of words, and having no abbreviations leaves the pattern null.
        abbreviationPattern = abbreviations.keys.sortedByDescending { it.length }.takeIf { it.isNotEmpty() }
            ?.joinToString("|", "(?<![\\w])(", ")(?![\\w])") { Regex.escape(it) }?.let(::Regex)
        val children = blocks(document)
        return DocumentNode(children, linkReferences, abbreviations, footnotes, if (source.isEmpty()) 0L else Fnv1a.hashString(source))
    }

    // Footnotes are numbered by their first reference, unreferenced definitions after them.
    private fun collect(node: CmNode) {
        // The pre-order walk meets references in document order, and getOrPut keeps the first
        // number. References b, a, b number b as 1 and a as 2.
        when (node) {
            is FootnoteReference -> footnoteNumbers.getOrPut(node.label) { footnoteNumbers.size + 1 }
            is AbbreviationBlock -> abbreviations[node.text] = AbbreviationDefinitionNode(node.text, node.description)
            is LinkReferenceDefinition -> linkReferences.putIfAbsent(node.label.lowercase(), LinkReferenceNode(node.label, node.destination, node.title))
        }
        var child = node.firstChild
        while (child != null) {
            collect(child)
            child = child.next
        }
    }

    private fun CmNode.childList(): List<CmNode> = generateSequence(firstChild) { it.next }.toList()

    /**
     * A child may expand to several nodes, as unknown containers do, so results are flattened
     * before grouping.
     */
    private fun blocks(parent: CmNode): List<Node> = group(parent.childList().flatMap(::block))

    /** Joins neighbouring tabs, bibliography entries and definition lists. */
    private fun group(nodes: List<Node>): List<Node> {
        val result = mutableListOf<Node>()
        for (node in nodes) {
            val last = result.lastOrNull()
            when {
                // Consecutive tabs extend the last TabSetNode. Any other node in between ends it,
                // so the next tab opens a new set.
                node is TabNode && last is TabSetNode -> result[result.lastIndex] = TabSetNode(last.children + node)
                node is TabNode -> result += TabSetNode(listOf(node))
                // Entries are keyed by their key; a repeated key in one run replaces the earlier
                // entry's value.
                node is BibliographyEntryNode && last is BibliographyNode -> result[result.lastIndex] = BibliographyNode(last.entries + (node.key to node))
                node is BibliographyEntryNode -> result += BibliographyNode(mapOf(node.key to node))
                node is DefinitionListNode && last is DefinitionListNode -> result[result.lastIndex] = DefinitionListNode(last.children + node.children)
                else -> result += node
            }
        }
        return result
    }

    private fun block(node: CmNode): List<Node> = when (node) {
        is Paragraph -> listOf(paragraph(node))
        is Heading -> listOf(heading(node))
        is BlockQuote -> listOf(quote(node))
        is ListBlock -> listOf(list(node))
        is FencedCodeBlock -> listOf(fenced(node))
        is IndentedCodeBlock -> listOf(IndentedCodeNode(node.literal.removeSuffix("\n")))
        is HtmlBlock -> listOf(if (node.literal.trim() == "<!-- pagebreak -->") PageBreakNode() else HtmlBlockNode(node.literal.trimEnd('\n')))
        is ThematicBreak -> listOf(ThematicBreakNode())
        is TableBlock -> listOf(table(node))
        is FootnoteDefinition -> listOf(footnote(node))
        is LinkReferenceDefinition -> listOf(LinkReferenceNode(node.label, node.destination, node.title))
        is YamlFrontMatterBlock -> listOf(FrontMatterNode("yaml", frontMatter()))
        is MathBlock -> listOf(MathBlockNode(node.latex))
        is AdmonitionBlock -> listOf(
            Admonition(node.type, node.title ?: node.type.replaceFirstChar { it.uppercase() }, node.foldable, node.expanded, blocks(node)),
        )
        is TabBlock -> listOf(TabNode(node.title, blocks(node)))
        is FencedContainerBlock -> listOf(container(node))
        is TocBlock -> listOf(toc(node))
        is BibliographyEntryBlock -> listOf(BibliographyEntryNode(node.key, node.text))
        is AbbreviationBlock -> listOf(AbbreviationDefinitionNode(node.text, node.description))
        else -> blocks(node)
    }

    private fun frontMatter(): String {
        // Expects the opening delimiter on the first line and searches from the second line for a
        // closing "---" or "...". Because of drop(1), index end refers to line end+1.
        val end = lines.drop(1).indexOfFirst { it.trim() == "---" || it.trim() == "..." }
        // With lines "---", "a: 1", "---" the end is 1 and subList(1, 2) gives "a: 1". Without a
        // closing line, every line after the first is returned.
        return if (end < 0) lines.drop(1).joinToString("\n") else lines.subList(1, end + 1).joinToString("\n")
    }

    private fun paragraph(node: Paragraph): Node {
        val inline = inlines(node)
        // A paragraph that reads as a definition list is returned as one and gets no attribute
        // parsing.
        definitionList(inline)?.let { return it }
        val (children, attributes) = trailingAttributes(inline)
        return ParagraphNode(children, attributes)
    }

    /** `Term` lines followed by `: description` lines, split at the soft breaks. */
    private fun definitionList(inline: List<Node>): DefinitionListNode? {
        val segments = mutableListOf(mutableListOf<Node>())
        // Soft breaks split segments and are dropped; hard breaks stay inside their segment.
        inline.forEach { if (it is LineBreak && !it.hard) segments += mutableListOf<Node>() else segments.last() += it }
        fun isDescription(segment: List<Node>) = (segment.firstOrNull() as? TextRunNode)?.text?.startsWith(": ") == true
        // Needs at least two segments, a term first, and at least one line starting with ": ".
        if (segments.size < 2 || isDescription(segments[0]) || segments.none(::isDescription)) return null
        val items = mutableListOf<Node>()
        // Each segment starting with ": " becomes a description and any other a term. So "Term"
        // followed by ": meaning" gives one term and one description with text "meaning".
        segments.forEach { segment ->
            val first = segment.first() as? TextRunNode
            if (isDescription(segment)) {
                val text = first!!.text.removePrefix(": ").trimStart()
                items += DefinitionDescriptionNode(listOf(ParagraphNode(listOf(TextRunNode(text)) + segment.drop(1))))
            } else {
                items += DefinitionTermNode(segment)
            }
        }
        return DefinitionListNode(items)
    }

    private fun heading(node: Heading): Node {
        val (children, attributes) = trailingAttributes(inlines(node))
        // An explicit id attribute wins; otherwise the id is a slug of the heading's text.
        val id = attributes["id"] ?: slug(children)
        val line = node.sourceSpans.firstOrNull()?.lineIndex?.let(lines::getOrNull).orEmpty()
        // A heading whose first source line starts with "#" is ATX. With no source span the line
        // is empty and the heading counts as setext.
        return if (line.trimStart().startsWith("#")) {
            AtxHeadingNode(node.level, id, children, attributes)
        } else {
            SetextHeadingNode(node.level, id, children, attributes)
        }
    }

    private fun quote(node: BlockQuote): Node {
        val paragraph = node.firstChild as? Paragraph
        val text = paragraph?.firstChild as? Text
        // Only a quote whose first paragraph starts with a text run matching ALERT becomes an
        // alert; anything else stays a plain quote.
        val match = text?.let { ALERT.find(it.literal) } ?: return ast.BlockQuoteNode(blocks(node))
        val type = match.groupValues[1].lowercase()
        // The title is the rest of the marker's line; that line is dropped from the body.
        val title = match.groupValues[2].trim().ifEmpty { type.replaceFirstChar { it.uppercase() } }
        // Unlinking the marker text and its line break mutates the commonmark tree, so blocks
        // below no longer sees them. A paragraph left empty is removed too.
        text.next?.takeIf { it is SoftLineBreak || it is HardLineBreak }?.unlink()
        text.unlink()
        if (paragraph.firstChild == null) paragraph.unlink()
        return AlertNode(type, title, blocks(node))
    }

    private fun list(node: ListBlock): Node {
        val ordered = node as? CmOrderedList
        return ListNode(
            ordered = ordered != null,
            startNumber = ordered?.markerStartNumber ?: 1,
            bulletChar = (node as? CmBulletList)?.marker?.firstOrNull() ?: ' ',
            delimiter = ordered?.markerDelimiter?.firstOrNull() ?: ' ',
            tight = node.isTight,
            children = node.childList().filterIsInstance<ListItem>().map { item ->
                val marker = item.firstChild as? TaskListItemMarker ?: (item.firstChild?.firstChild as? TaskListItemMarker)
                ListItemNode(marker != null, marker?.isChecked == true, blocks(item))
            },
        )
    }

    private fun fenced(node: FencedCodeBlock): Node {
        val info = node.info.orEmpty().trim()
        // The language is the info string up to the first space or brace, and the remainder goes
        // to parseArgs.
        val language = info.substringBefore(' ').substringBefore('{')
        val attributes = parseArgs(info.removePrefix(language))
        val code = node.literal.removeSuffix("\n")
        // Diagram languages, matched case-insensitively through their aliases, become diagram
        // nodes and skip all code options.
        DIAGRAMS[language.lowercase()]?.let { return DiagramNode(it, code) }
        // Any linenums attribute turns numbering on; a value that is not a number starts at 1.
        val lineNumbers = attributes["linenums"]
        return FencedCodeNode(
            language = language,
            code = code,
            showLineNumbers = lineNumbers != null,
            startLine = lineNumbers?.toIntOrNull() ?: 1,
            highlightedLines = attributes["hl_lines"].orEmpty().split(' ', ',').filter { it.isNotBlank() }.mapNotNull { part ->
                val bounds = part.split('-').map { it.trim().toIntOrNull() ?: return@mapNotNull null }
                bounds.first()..bounds.last()
            },
            attributes = attributes,
        )
    }

    private fun table(node: TableBlock): Node {
        fun rows(section: CmNode) = section.childList().filterIsInstance<TableRow>().map { row ->
            RowNode(row.childList().filterIsInstance<TableCell>().map { cell -> CellNode(alignment(cell), cell.isHeader, inlines(cell)) })
        }
        val sections = node.childList()
        val head = sections.filterIsInstance<TableHead>().firstOrNull()
        // Column alignments come from the head's first row only; a table without a head has none.
        val alignments = head?.firstChild?.childList()?.filterIsInstance<TableCell>()?.map(::alignment).orEmpty()
        return TableNode(
            alignments,
            sections.mapNotNull { section ->
                when (section) {
                    is TableHead -> TableHeadNode(rows(section))
                    is TableBody -> TableBodyNode(rows(section))
                    else -> null
                }
            },
        )
    }

    private fun alignment(cell: TableCell): ColumnAlignment = when (cell.alignment) {
        TableCell.Alignment.LEFT -> ColumnAlignment.LEFT
        TableCell.Alignment.CENTER -> ColumnAlignment.CENTER
        TableCell.Alignment.RIGHT -> ColumnAlignment.RIGHT
        null -> ColumnAlignment.DEFAULT
    }

    private fun footnote(node: FootnoteDefinition): Node {
        // Definitions never referenced get the next free number here, after all referenced ones,
        // since collect has already run.
        val number = footnoteNumbers.getOrPut(node.label) { footnoteNumbers.size + 1 }
        return FootnoteDefinitionNode(node.label, number, blocks(node)).also { footnotes[node.label] = it }
    }

    private fun container(node: FencedContainerBlock): Node {
        val children = blocks(node)
        // An unspaced info string that is a single name with optional braced args becomes a block
        // directive.
        if (!node.spaced) {
            DIRECTIVE.matchEntire(node.info)?.let { return BlockDirectiveNode(it.groupValues[1], parseArgs(it.groupValues[2]), children) }
        }
        val name = node.info.substringBefore(' ').substringBefore('{').trim()
        val rest = node.info.removePrefix(name).trim()
        val attributeText = ATTRIBUTES.find(rest)
        // For info "note Read this {.wide #n1}", when it is not a directive, the name is note, the
        // title "Read this", wide is added to class and the id is n1.
        val title = (attributeText?.let { rest.removeRange(it.range) } ?: rest).trim()
        val attributes = attributeText?.let { parseAttributes(it.groupValues[1]) }.orEmpty()
        return when (name) {
            "columns" -> ColumnsNode(children.filterIsInstance<ColumnNode>())
            "column" -> ColumnNode(title, children)
            else -> CustomContainerNode(
                name,
                title,
                attributes["class"]?.split(' ')?.filter { it.isNotEmpty() }.orEmpty(),
                attributes["id"],
                children,
            )
        }
    }

    private fun toc(node: TocBlock): Node {
        val args = parseArgs(node.args)
        return TocNode(
            minLevel = args["min"]?.toIntOrNull() ?: 1,
            maxLevel = args["max"]?.toIntOrNull() ?: 6,
            excludedIds = args["exclude"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty(),
            order = args["order"] ?: "asc",
        )
    }

    private fun inlines(parent: CmNode): List<Node> = parent.childList().flatMap(::inline)

    /**
     * A footnote reference whose label has no number gets 0. Task markers produce nothing, and
     * unknown inline containers are flattened.
     */
    private fun inline(node: CmNode): List<Node> = when (node) {
        is Text -> text(node.literal)
        is Code -> listOf(CodeNode(node.literal))
        is SoftLineBreak -> listOf(LineBreak(false))
        is HardLineBreak -> listOf(LineBreak(true))
        is CmEmphasis -> listOf(MarkedSpanNode("emphasis", inlines(node)))
        is StrongEmphasis -> listOf(MarkedSpanNode("strong", inlines(node)))
        is Strikethrough -> listOf(MarkedSpanNode("strikethrough", inlines(node)))
        is Ins -> listOf(MarkedSpanNode("inserted", inlines(node)))
        is MarkSpan -> listOf(if (node.kind == "spoiler") Spoiler(inlines(node)) else MarkedSpanNode(node.kind, inlines(node)))
        is Link -> listOf(LinkNode(node.destination, node.title, inlines(node)))
        is Image -> listOf(ImageNode(node.destination, plainText(node), node.title))
        is HtmlInline -> listOf(anchor(node.literal))
        is FootnoteReference -> listOf(Footnote(node.label, footnoteNumbers[node.label] ?: 0))
        is CitationSpan -> listOf(CitationNode(node.key))
        is EmojiSpan -> listOf(Emoji(node.shortcode, node.glyph))
        is InlineMathSpan -> listOf(InlineMath(node.latex))
        is RubySpan -> listOf(RubyNode(node.base, node.annotation))
        is DirectiveSpan -> listOf(DirectiveNode(node.name, node.label, node.args))
        is TaskListItemMarker -> emptyList()
        else -> inlines(node)
    }

    /**
     * Builds image alt text from the literals of text and code nodes, recursing through other
     * nodes. Emphasis keeps its words, and line breaks add nothing.
     */
    private fun plainText(node: CmNode): String = node.childList().joinToString("") { child ->
        when (child) {
            is Text -> child.literal
            is Code -> child.literal
            else -> plainText(child)
        }
    }

    /** Plain text, with each occurrence of a defined abbreviation split out. */
    private fun text(literal: String): List<Node> {
        val pattern = abbreviationPattern ?: return listOf(TextRunNode(literal))
        val result = mutableListOf<Node>()
        var start = 0
        // Text between matches becomes text runs. With abbreviation HTML, "Use HTML now" gives
        // "Use ", HTML and " now" as three nodes.
        pattern.findAll(literal).forEach { match ->
            if (match.range.first > start) result += TextRunNode(literal.substring(start, match.range.first))
            result += AbbreviationNode(match.value, abbreviations.getValue(match.value).description)
            start = match.range.last + 1
        }
        if (start < literal.length) result += TextRunNode(literal.substring(start))
        return result
    }

    private fun anchor(html: String): HtmlTagNode {
        val match = TAG.find(html)
        // Comments are named "!--" and closing tags keep the slash, so "</B>" gives "/b". Anything
        // TAG does not match uses the whole HTML as its name.
        val name = when {
            html.startsWith("<!--") -> "!--"
            match == null -> html
            else -> match.groupValues[1] + match.groupValues[2].lowercase()
        }
        return HtmlTagNode(name, html, match?.let { parseArgs(it.groupValues[3]) }.orEmpty())
    }

    /** Splits a trailing `{#id .class key=value}` off the last text run. */
    private fun trailingAttributes(inline: List<Node>): Pair<List<Node>, Map<String, String>> {
        // Only a final text run ending in a brace block of valid attributes is split.
        val last = inline.lastOrNull() as? TextRunNode ?: return inline to emptyMap()
        val match = ATTRIBUTES.find(last.text)
            ?: return inline to emptyMap()
        val remaining = last.text.substring(0, match.range.first).trimEnd()
        // For "Title {#intro .lead}" the text becomes "Title", with id intro and lead added to
        // class. A run holding only the block is dropped.
        val children = inline.dropLast(1) + listOfNotNull(remaining.takeIf { it.isNotEmpty() }?.let(::TextRunNode))
        return children to parseAttributes(match.groupValues[1])
    }

    private fun parseAttributes(text: String): Map<String, String> {
        val classes = Regex("""(?:^|\s)\.([\w-]+)""").findAll(text).map { it.groupValues[1] }.toList()
        val id = Regex("""(?:^|\s)#([\w-]+)""").find(text)?.groupValues?.get(1)
        // Dot classes are appended after any class value parseArgs found, and a "#id" replaces any
        // id key from it.
        return buildMap {
            putAll(parseArgs(text))
            id?.let { put("id", it) }
            if (classes.isNotEmpty()) put("class", (listOfNotNull(get("class")) + classes).joinToString(" "))
        }
    }

    /**
     * Lowercases the joined text, removes characters other than letters, digits, whitespace and
     * hyphens, then joins words with hyphens: "Hello, World 2" gives hello-world-2.
     */
    private fun slug(children: List<Node>): String = children.joinToString("") { node ->
        when (node) {
            is TextRunNode -> node.text
            is CodeNode -> node.code
            is AbbreviationNode -> node.text
            is ast.Container -> slug(node.children)
            else -> ""
        }
    }.lowercase().replace(Regex("""[^\p{L}\p{N}\s-]"""), "").trim().replace(Regex("""\s+"""), "-")

    private companion object {
        // Case-insensitive and anchored at the start of the text; group 2 is the rest of the line
        // after the marker.
        val ALERT = Regex("""^\[!(NOTE|TIP|IMPORTANT|WARNING|CAUTION)\]([^\n]*)""", RegexOption.IGNORE_CASE)
        // One attribute: "#id", ".class", or key=value with a double-quoted, single-quoted or bare
        // value.
        private const val ATTRIBUTE = """(?:[#.][\w-]+|[\w-]+=(?:"[^"]*"|'[^']*'|[^\s{}]+))"""
        // Needs at least one attribute, with the closing brace as the last non-space character, so
        // "{}" and mid-text blocks are ignored.
        val ATTRIBUTES = Regex("""\{\s*($ATTRIBUTE(?:\s+$ATTRIBUTE)*)\s*\}\s*$""")
        val DIRECTIVE = Regex("""^([A-Za-z][\w-]*)\s*(?:\{([^}]*)\})?\s*$""")
        val TAG = Regex("""^<(/?)([A-Za-z][A-Za-z0-9-]*)([^>]*)>""")
        val DIAGRAMS = mapOf(
            "mermaid" to "mermaid", "plantuml" to "plantuml", "puml" to "plantuml",
            "graphviz" to "graphviz", "dot" to "graphviz",
        )
    }
}
