/*
 * Converts a parsed document tree into block models for layout. convertAll walks a node list and
 * hands each node to convertNode, which picks a model by node type. For container nodes it
 * recurses back through convertAll, so one CompileContext supplies identities, inline attributes,
 * heading numbers and table-of-contents entries to the whole subtree. convertNode only reads
 * context.headingNumbers and context.tocEntries, so these must be filled before conversion starts;
 * numberOutline and collectTargets compute data of those shapes from headings. Small helpers build
 * table rows, list items, figures, diagram host keys and highlighted-line sets.
 */
package app.diagram.render

import app.hash.Fnv1a
import app.hash.LayoutIdentity
import ast.Admonition
import ast.Attributed
import ast.FootnoteDefinitionNode
import ast.CustomContainerNode
import ast.PageBreakNode
import ast.SetextHeadingNode
import ast.CellNode
import ast.DefinitionDescriptionNode
import ast.ColumnNode
import ast.DefinitionListNode
import ast.DefinitionTermNode
import ast.CodeNode
import ast.MarkedSpanNode
import ast.HtmlBlockNode
import ast.Container
import ast.AlertNode
import ast.DocumentNode
import ast.IndentedCodeNode
import ast.BlockQuoteNode
import ast.BlockDirectiveNode
import ast.ParagraphNode
import ast.HiddenNode
import ast.TabNode
import ast.DiagramNode
import ast.ImageNode
import ast.LinkReferenceNode
import ast.AbbreviationDefinitionNode
import ast.ListItemNode
import ast.ColumnsNode
import ast.BibliographyEntryNode
import ast.BibliographyNode
import ast.MathBlockNode
import ast.Node
import ast.AtxHeadingNode
import ast.TocNode
import ast.RowNode
import ast.FencedCodeNode
import ast.ThematicBreakNode
import ast.TableBodyNode
import ast.TableHeadNode
import ast.TableNode
import ast.TextRunNode
import ast.TabSetNode
import ast.ListNode
import doc.model.AdmonitionBlockModel
import doc.model.BibliographyDefinitionBlockModel
import doc.model.BibliographyEntryBlockModel
import doc.model.BlockQuoteBlockModel
import doc.model.ColumnBlockModel
import doc.model.ColumnsLayoutBlockModel
import doc.model.CodeBlockModel
import doc.model.CustomContainerBlockModel
import doc.model.DefinitionBlockModel
import doc.model.DefinitionDescriptionBlockModel
import doc.model.DefinitionListBlockModel
import doc.model.DefinitionTermBlockModel
import doc.model.DiagramBlockModel
import doc.model.DiagramBlockWidgetModel
import doc.model.DirectiveBlockModel
import doc.model.FallbackContainerBlockModel
import doc.model.FallbackLeafBlockModel
import doc.model.FigureBlockModel
import doc.model.FootnoteDefinitionBlockModel
import doc.model.HeadingBlockModel
import doc.model.HtmlBlockModel
import doc.model.ListBlockModel
import doc.model.ListItemBlockModel
import doc.model.MathBlockModel
import doc.model.MathBlockWidgetModel
import doc.model.PageBreakBlockModel
import doc.model.ParagraphBlockModel
import doc.model.CodeBlockWidgetModel
import doc.model.TabBlockModel
import doc.model.TabItemBlockModel
import doc.model.TableBlockModel
import doc.model.TableCellBlockModel
import doc.model.TableRowBlockModel
import doc.model.ThematicBreakBlockModel
import doc.model.TocBlockModel
import doc.model.TocEntryBlockModel
import doc.model.BlockModel

/**
 * Keeps source order and drops both hidden nodes and any node that convertNode maps to null, such
 * as link references. The result can therefore be shorter than the input, and an empty input gives
 * an empty list.
 */
internal fun convertAll(nodes: List<Node>, context: CompileContext): List<BlockModel> {
    return nodes
        .asSequence()
        .filter { it !is HiddenNode }
        .mapNotNull { convertNode(it, context) }
        .toList()
}

/**
 * Maps one node to its model; AtxHeadingNode and SetextHeadingNode become headings numbered
 * from context.headingNumbers.
 */
private fun convertNode(node: Node, context: CompileContext): BlockModel? {
    // The identity is fetched before the type check, so the identity source is asked about every
    // node, including those that end up mapped to null.
    val identity = context.identities.identityOf(node)
    // Branch order matters. The guarded ParagraphNode case must come before the plain one, and
    // Container and Attributed sit last so that specific container types are matched first.
    // Because the when is used as a value and has no else, it must be exhaustive over Node. A
    // heading missing from context.headingNumbers gets a null numbering.
    return when (node) {
        is ParagraphNode if node.children.singleOrNull() is ImageNode -> figureOf(node, identity)
        is ParagraphNode -> ParagraphBlockModel(
            identity = identity,
            inline = InlineCompiler.compile(node.children, context.identities.attributesOf(node), identity.contentRevision),
        )
        is AtxHeadingNode -> HeadingBlockModel(
            identity = identity,
            level = node.level,
            numbering = context.headingNumbers[node],
            inline = InlineCompiler.compile(node.children, context.identities.attributesOf(node), identity.contentRevision),
        )
        is SetextHeadingNode -> HeadingBlockModel(
            identity = identity,
            level = node.level,
            numbering = context.headingNumbers[node],
            inline = InlineCompiler.compile(node.children, context.identities.attributesOf(node), identity.contentRevision),
        )
        is PageBreakNode -> PageBreakBlockModel(identity = identity)
        is FencedCodeNode -> {
            // The title comes from the "title" attribute and is null when that attribute is
            // absent. Highlighted line ranges are flattened into single line numbers, and the
            // widget receives the same code, language and title.
            CodeBlockModel(
                identity = identity,
                language = node.language,
                title = node.attributes["title"],
                code = node.code,
                showLineNumbers = node.showLineNumbers,
                startLine = node.startLine,
                highlightedLines = rangesToSet(node.highlightedLines),
                widget = CodeBlockWidgetModel(identity, node.code, node.language, node.attributes["title"]),
            )
        }
        is IndentedCodeNode -> {
            CodeBlockModel(
                identity = identity,
                language = "",
                title = null,
                code = node.code,
                showLineNumbers = true,
                startLine = 1,
                highlightedLines = emptySet(),
                widget = CodeBlockWidgetModel(identity, node.code, "", null),
            )
        }
        is MathBlockNode -> {
            MathBlockModel(
                identity = identity,
                latex = node.latex,
                widget = MathBlockWidgetModel(identity = identity, latex = node.latex),
            )
        }
        is DiagramNode -> {
            // The widget's hostKey depends on the diagram kind, ignoring case, and on the content
            // revision. A change to either one therefore changes the input to the hash.
            DiagramBlockModel(
                identity = identity,
                diagramType = node.kind,
                code = node.code,
                widget = DiagramBlockWidgetModel(
                    identity = identity,
                    hostKey = computeHostId(node, identity.contentRevision),
                    diagramType = node.kind,
                    code = node.code,
                ),
            )
        }
        is HtmlBlockNode -> HtmlBlockConverter.convert(node, identity)
            ?: HtmlBlockModel(identity = identity, html = node.text)
        is BlockQuoteNode -> BlockQuoteBlockModel(identity = identity, children = convertAll(node.children, context))
        is ListNode -> ListBlockModel(
            identity = identity,
            ordered = node.ordered,
            startNumber = node.startNumber,
            tight = node.tight,
            bulletChar = node.bulletChar,
            delimiter = node.delimiter,
            items = node.children.filterIsInstance<ListItemNode>().map { convertListItem(it, context) },
        )
        is TableNode -> TableBlockModel(
            identity = identity,
            columnAlignments = node.alignments,
            rows = buildList {
                // Only the first head section is read, and its rows are flagged as header rows.
                // Head rows always come first, even if a body node precedes the head among the
                // table's children.
                node.children.filterIsInstance<TableHeadNode>().firstOrNull()?.children?.let { rows ->
                    rows.filterIsInstance<RowNode>().forEach { add(convertRow(it, true, context)) }
                }
                // Only the first body section is read, so rows in any later head or body sections
                // are not included.
                node.children.filterIsInstance<TableBodyNode>().firstOrNull()?.children?.let { rows ->
                    rows.filterIsInstance<RowNode>().forEach { add(convertRow(it, false, context)) }
                }
            },
        )
        is AlertNode -> AdmonitionBlockModel(
            identity = identity,
            type = node.type,
            title = node.title,
            children = convertAll(node.children, context),
        )
        is CustomContainerNode -> CustomContainerBlockModel(
            identity = identity,
            type = node.type,
            title = node.title,
            cssClasses = node.cssClasses,
            cssId = node.cssId,
            children = convertAll(node.children, context),
        )
        is ColumnsNode -> ColumnsLayoutBlockModel(
            identity = identity,
            columns = node.children.filterIsInstance<ColumnNode>().map { column ->
                val columnIdentity = context.identities.identityOf(column)
                // Each column gets its own identity, and any child of ColumnsNode that is not a
                // ColumnNode is skipped.
                ColumnBlockModel(
                    identity = columnIdentity,
                    width = column.width,
                    children = convertAll(column.children, context),
                )
            },
        )
        is DefinitionListNode -> DefinitionListBlockModel(
            identity = identity,
            items = node.children.mapNotNull { child ->
                val childIdentity = context.identities.identityOf(child)
                // Terms and descriptions stay interleaved in source order. Terms compile as inline
                // content, descriptions recurse as blocks, and any other child is dropped.
                when (child) {
                    is DefinitionTermNode -> DefinitionTermBlockModel(
                        identity = childIdentity,
                        inline = InlineCompiler.compile(child.children, context.identities.attributesOf(child), childIdentity.contentRevision),
                    )
                    is DefinitionDescriptionNode -> DefinitionDescriptionBlockModel(
                        identity = childIdentity,
                        children = convertAll(child.children, context),
                    )
                    else -> null
                }
            },
        )
        is FootnoteDefinitionNode -> FootnoteDefinitionBlockModel(
            identity = identity,
            label = node.label,
            index = node.number,
            children = convertAll(node.children, context),
        )
        is TocNode -> {
            // Both level bounds are inclusive, so minLevel 2 and maxLevel 3 keep only levels 2 and
            // 3. An entry is excluded only when the exclusion list is non-empty, the entry has an
            // id, and that id is listed; entries without an id always stay.
            val filtered = context.tocEntries.filter { it.level >= node.minLevel && it.level <= node.maxLevel }
                .filter { entry ->
                    !(node.excludedIds.isNotEmpty() && entry.id != null && node.excludedIds.contains(entry.id))
                }
            // Only the exact string "desc" reverses the list. Any other order value keeps document
            // order.
            val ordered = when (node.order) {
                "desc" -> filtered.reversed()
                else -> filtered
            }
            TocBlockModel(identity = identity, entries = ordered)
        }
        is ThematicBreakNode -> ThematicBreakBlockModel(identity = identity)
        is BlockDirectiveNode -> DirectiveBlockModel(
            identity = identity,
            tagName = node.name,
            args = node.args,
            children = convertAll(node.children, context),
        )
        is TabSetNode -> TabBlockModel(
            identity = identity,
            items = node.children.filterIsInstance<TabNode>().map { item ->
                val itemIdentity = context.identities.identityOf(item)
                // Children of a tab set that are not TabNode are skipped; each tab gets its own
                // identity and block children.
                TabItemBlockModel(
                    identity = itemIdentity,
                    title = item.title,
                    children = convertAll(item.children, context),
                )
            },
        )
        is BibliographyNode -> BibliographyDefinitionBlockModel(
            identity = identity,
            entries = node.entries.values.map { entry ->
                BibliographyEntryBlockModel(key = entry.key, content = entry.text)
            },
        )
        is Admonition -> AdmonitionBlockModel(
            identity = identity,
            type = node.type,
            title = node.title,
            foldable = node.foldable,
            expanded = node.expanded,
            children = convertAll(node.children, context),
        )
        is LinkReferenceNode, is AbbreviationDefinitionNode, is BibliographyEntryNode, is HiddenNode -> null
        is Container -> FallbackContainerBlockModel(identity = identity, children = convertAll(node.children, context))
        is Attributed -> FallbackLeafBlockModel(identity = identity)
    }
}

/**
 * A row counts as a header only when it comes from the table head. A cell is a header when its row
 * is in the head or when its own header flag is set, so a flagged cell in a body row gives a
 * header cell inside a non-header row.
 */
private fun convertRow(row: RowNode, inHead: Boolean, context: CompileContext): TableRowBlockModel {
    val identity = context.identities.identityOf(row)
    // Only CellNode children become cells, in order, and each cell's inline content uses that
    // cell's own identity revision and attributes.
    val cells = row.children.filterIsInstance<CellNode>().map { cell ->
        val cellIdentity = context.identities.identityOf(cell)
        TableCellBlockModel(
            identity = cellIdentity,
            alignment = cell.alignment,
            isHeader = inHead || cell.header,
            inline = InlineCompiler.compile(cell.children, context.identities.attributesOf(cell), cellIdentity.contentRevision),
        )
    }
    return TableRowBlockModel(identity = identity, isHeader = inHead, cells = cells)
}

/**
 * Copies the task-list flag and checked state, and recurses through convertAll so nested lists
 * inside an item are converted too.
 */
private fun convertListItem(item: ListItemNode, context: CompileContext): ListItemBlockModel =
    ListItemBlockModel(
        identity = context.identities.identityOf(item),
        taskListItem = item.taskListItem,
        checked = item.checked,
        children = convertAll(item.children, context),
    )

// An image alone in its paragraph becomes a figure, captioned by its title, else its alt text.
private fun figureOf(node: ParagraphNode, identity: LayoutIdentity): FigureBlockModel {
    // The only caller matches when the paragraph's single child is an ImageNode, so single() and
    // the cast hold there.
    val image = node.children.single() as ImageNode
    // A blank title such as "  " falls back to the alt text. Width and height become null when
    // they are missing or not plain integers, for example "50%", and all image attributes are also
    // passed through unchanged.
    return FigureBlockModel(
        identity = identity,
        imageUrl = image.url,
        caption = image.title?.takeIf { it.isNotBlank() } ?: image.altText,
        imageWidth = image.attributes["width"]?.toIntOrNull(),
        imageHeight = image.attributes["height"]?.toIntOrNull(),
        attributes = image.attributes,
    )
}

// Builds dotted outline numbers ("1", "1.2", ...) for headings, up to six levels deep.
internal fun numberOutline(items: List<Node>): Map<Node, String> {
    // Slot i holds the running count for heading level i+1.
    val counts = IntArray(6)
    val result = LinkedHashMap<Node, String>()
    items.forEach { node ->
        val level = when (node) {
            is AtxHeadingNode -> node.level
            is SetextHeadingNode -> node.level
            else -> return@forEach
        }
        // Levels above 6 share the sixth slot, and levels below 1 use the first.
        val index = (level - 1).coerceIn(0, counts.lastIndex)
        counts[index] += 1
        // Clears all deeper counters, so a new section restarts its sub-numbering.
        for (slot in index + 1..counts.lastIndex) counts[slot] = 0
        val label = buildString {
            for (slot in 0..index) {
                if (isNotEmpty()) append('.')
                // A skipped level shows as 1. For example, a level-1 heading followed by a level-3
                // heading gives "1" and then "1.1.1", and a document that opens with a level-2
                // heading gives "1.1".
                append(counts[slot].coerceAtLeast(1))
            }
        }
        // Non-heading items get no entry, and only the given list is scanned, so headings nested
        // inside containers are not numbered here. The LinkedHashMap keeps the order of the
        // headings.
        result[node] = label
    }
    return result
}

/**
 * Concatenates the text of runs and code spans, recursing through marked spans and containers; any
 * other node type adds nothing.
 */
private fun extractText(node: Node): String = buildString {
    when (node) {
        is TextRunNode -> append(node.text)
        is CodeNode -> append(node.code)
        is MarkedSpanNode -> node.children.forEach { append(extractText(it)) }
        is Container -> node.children.forEach { append(extractText(it)) }
        else -> Unit
    }
}

/**
 * Unlike numberOutline, this recurses through containers and gathers headings depth-first in
 * document order. A heading is matched before Container, so its text is taken whole with
 * extractText and it is not searched for further headings.
 */
internal fun collectTargets(document: DocumentNode): List<TocEntryBlockModel> {
    val results = mutableListOf<TocEntryBlockModel>()

    fun visit(node: Node) {
        when (node) {
            is AtxHeadingNode -> results += TocEntryBlockModel(
                text = extractText(node),
                level = node.level,
                id = node.id,
            )
            is SetextHeadingNode -> results += TocEntryBlockModel(
                text = extractText(node),
                level = node.level,
                id = node.id,
            )
            is Container -> node.children.forEach(::visit)
            else -> Unit
        }
    }

    document.children.forEach(::visit)
    return results
}

// Combines a fixed key, the lower-cased host kind and the node's identity hash.
private fun computeHostId(host: DiagramNode, identityHash: Long): Long {
    val kindKey = Fnv1a.hashString("DiagramHost")
    val kind = Fnv1a.hashString(host.kind.lowercase())
    // The three hashes are combined in a fixed order, so the same kind and revision always yield
    // the same key, and "Mermaid" and "mermaid" give the same kind hash.
    return Fnv1a.hashAll(kindKey, kind, identityHash)
}

/**
 * Overlapping ranges merge, so 1..3 and 2..4 give {1, 2, 3, 4}, while an empty range adds nothing.
 */
private fun rangesToSet(ranges: List<IntRange>): Set<Int> =
    buildSet {
        ranges.forEach { range -> range.forEach { add(it) } }
    }
