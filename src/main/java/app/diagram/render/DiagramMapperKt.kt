package app.diagram.render

import app.hash.Fnv1a
import ast.Admonition
import ast.Attributed
import ast.BlockNode
import ast.BoxNode
import ast.BreakNode
import ast.BulletList
import ast.CellNode
import ast.ChoiceGroupNode
import ast.ChoiceItemNode
import ast.ChoiceNode
import ast.ChoiceOptionNode
import ast.CodeNode
import ast.Callout
import ast.Comment
import ast.Container
import ast.DefinitionNode
import ast.DocumentNode
import ast.EmptyNode
import ast.Emphasis
import ast.FrameNode
import ast.HeadingNode
import ast.HiddenNode
import ast.Highlight
import ast.HostNode
import ast.IgnoredNodeB
import ast.IgnoredNodeC
import ast.IndentedCode
import ast.ItemListNode
import ast.Location
import ast.MapNode
import ast.MarkerNode
import ast.Node
import ast.OrderedList
import ast.RangeNode
import ast.RowNode
import ast.SectionNode
import ast.SpacerNode
import ast.TableBodyNode
import ast.TableHeadNode
import ast.TableNode
import ast.TextRunNode
import ast.TopicNode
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
import doc.model.FootnoteDefinitionBlockModel
import doc.model.HeadingBlockModel
import doc.model.HtmlBlockModel
import doc.model.ListBlockModel
import doc.model.ListItemBlockModel
import doc.model.MathBlockModel
import doc.model.MathWidgetModel
import doc.model.PageBreakBlockModel
import doc.model.ParagraphBlockModel
import doc.model.SectionOptions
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
 * Hidden nodes are removed before conversion, and nodes that convert to null are dropped; order is
 * kept.
 */
private fun convertAll(nodes: List<Node>, context: CompileContext): List<BlockModel> {
    return nodes
        .asSequence()
        .filter { it !is HiddenNode }
        .mapNotNull { convertNode(it, context) }
        .toList()
}

/**
 * The kind of model does not follow the node name. HeadingNode becomes a paragraph, while
 * OrderedList and BulletList become headings numbered from context.headingNumbers.
 */
private fun convertNode(node: Node, context: CompileContext): BlockModel? {
    // An identity is taken for every node, including those mapped to null below.
    val identity = context.identities.identityOf(node)
    return when (node) {
        is HeadingNode -> ParagraphBlockModel(
            identity = identity,
            styles = Styles.fromAttributes(node.c(), context.identities.attributesOf(node), identity.hash),
        )
        is OrderedList -> HeadingBlockModel(
            identity = identity,
            level = node.a(),
            number = context.headingNumbers[node],
            styles = Styles.fromAttributes(node.c(), context.identities.attributesOf(node), identity.hash),
        )
        is BulletList -> HeadingBlockModel(
            identity = identity,
            level = node.a(),
            number = context.headingNumbers[node],
            styles = Styles.fromAttributes(node.c(), context.identities.attributesOf(node), identity.hash),
        )
        is BreakNode -> PageBreakBlockModel(identity = identity)
        is SectionNode -> {
            // The title is read twice and must agree in both places. A non-null title that is not
            // a String throws ClassCastException.
            CodeBlockModel(
                identity = identity,
                language = node.b(),
                title = node.g().c()["title"] as String?,
                code = node.c(),
                wrap = node.i(),
                lineStart = node.j(),
                highlightedLines = rangesToSet(node.h()),
                options = SectionOptions(identity, node.c(), node.b(), node.g().c()["title"] as String?),
            )
        }
        is EmptyNode -> {
            // Has no language or title, wraps lines, numbers from 1 and highlights nothing.
            CodeBlockModel(
                identity = identity,
                language = "",
                title = null,
                code = node.c(),
                wrap = true,
                lineStart = 1,
                highlightedLines = emptySet(),
                options = SectionOptions(identity, node.c(), "", null),
            )
        }
        is MarkerNode -> {
            MathBlockModel(
                identity = identity,
                source = node.c(),
                widget = MathWidgetModel(identity = identity, source = node.c()),
            )
        }
        is HostNode -> {
            // The widget id mixes the identity hash, so two hosts of the same kind get different
            // ids.
            DiagramBlockModel(
                identity = identity,
                kind = node.a(),
                source = node.c(),
                widget = DiagramBlockWidgetModel(
                    identity = identity,
                    widgetId = computeHostId(node, identity.hash),
                    kind = node.a(),
                    source = node.c(),
                ),
            )
        }
        is Comment -> HtmlBlockConverter.convert(node, identity)
            ?: HtmlBlockModel(identity = identity, html = node.c())
        is Emphasis -> BlockQuoteBlockModel(identity = identity, children = convertAll(node.c(), context))
        is ListNode -> ListBlockModel(
            identity = identity,
            ordered = node.a(),
            start = node.b(),
            tight = node.g(),
            checklist = node.h(),
            roles = node.i(),
            items = node.c().filterIsInstance<IndentedCode>().map { convertPoint(it, context) },
        )
        is TableNode -> TableBlockModel(
            identity = identity,
            alignments = node.a(),
            rows = buildList {
                // Only the first TableHeadNode and the first TableBodyNode are read, and head rows
                // always come before body rows whatever their order in the table. Later head or
                // body sections and non-RowNode children are dropped.
                node.c().filterIsInstance<TableHeadNode>().firstOrNull()?.c()?.let { rows ->
                    rows.filterIsInstance<RowNode>().forEach { add(convertRow(it, true, context)) }
                }
                node.c().filterIsInstance<TableBodyNode>().firstOrNull()?.c()?.let { rows ->
                    rows.filterIsInstance<RowNode>().forEach { add(convertRow(it, false, context)) }
                }
            },
        )
        is DefinitionNode -> DefinitionBlockModel(
            identity = identity,
            kind = node.a(),
            title = node.b(),
            children = convertAll(node.c(), context),
        )
        is BoxNode -> CustomContainerBlockModel(
            identity = identity,
            roles = node.a(),
            title = node.b(),
            variant = node.g(),
            appearance = node.h(),
            children = convertAll(node.c(), context),
        )
        is ItemListNode -> ColumnsLayoutBlockModel(
            identity = identity,
            columns = node.c().filterIsInstance<ChoiceItemNode>().map { column ->
                val columnIdentity = context.identities.identityOf(column)
                ColumnBlockModel(
                    identity = columnIdentity,
                    width = column.a(),
                    children = convertAll(column.c(), context),
                )
            },
        )
        is ChoiceNode -> DefinitionListBlockModel(
            identity = identity,
            children = node.c().mapNotNull { child ->
                val childIdentity = context.identities.identityOf(child)
                // Children other than terms and descriptions are dropped, though each already took
                // an identity.
                when (child) {
                    is ChoiceOptionNode -> DefinitionTermBlockModel(
                        identity = childIdentity,
                        styles = Styles.fromAttributes(child.c(), context.identities.attributesOf(child), childIdentity.hash),
                    )
                    is ChoiceGroupNode -> DefinitionDescriptionBlockModel(
                        identity = childIdentity,
                        children = convertAll(child.c(), context),
                    )
                    else -> null
                }
            },
        )
        is BlockNode -> FootnoteDefinitionBlockModel(
            identity = identity,
            label = node.a(),
            number = node.b(),
            children = convertAll(node.c(), context),
        )
        is RangeNode -> {
            // Keeps entries whose level lies in a()..b() inclusive, so a() greater than b() yields
            // nothing. It then drops entries whose kind is listed in d(); an empty d() or a null
            // kind never excludes an entry.
            val filtered = context.tocEntries.filter { it.level >= node.a() && it.level <= node.b() }
                .filter { entry ->
                    !(node.d().isNotEmpty() && entry.kind != null && node.d().contains(entry.kind))
                }
            // Only the exact value "desc" reverses the order; any other value keeps collection
            // order.
            val ordered = when (node.e()) {
                "desc" -> filtered.reversed()
                else -> filtered
            }
            TocBlockModel(identity = identity, entries = ordered)
        }
        is SpacerNode -> ThematicBreakBlockModel(identity = identity)
        is FrameNode -> DirectiveBlockModel(
            identity = identity,
            name = node.a(),
            inline = node.b(),
            children = convertAll(node.c(), context),
        )
        is TopicNode -> TabBlockModel(
            identity = identity,
            items = node.c().filterIsInstance<Highlight>().map { item ->
                val itemIdentity = context.identities.identityOf(item)
                TabItemBlockModel(
                    identity = itemIdentity,
                    label = item.a(),
                    children = convertAll(item.c(), context),
                )
            },
        )
        is MapNode -> BibliographyDefinitionBlockModel(
            identity = identity,
            entries = node.a().values.map { entry ->
                BibliographyEntryBlockModel(key = entry.a(), label = entry.b())
            },
        )
        is Admonition -> AdmonitionBlockModel(
            identity = identity,
            kind = node.a(),
            title = node.b(),
            foldable = node.d(),
            expanded = node.e(),
            children = node.f(),
        )
        is IgnoredNodeB, is IgnoredNodeC, is Location, is HiddenNode -> null
        is Container -> FallbackContainerBlockModel(identity = identity, children = convertAll(node.c(), context))
        is Attributed -> FallbackLeafBlockModel(identity = identity)
    }
}

/**
 * Every cell of a head row is a header; in a body row cell.b() decides. The row's own flag comes
 * only from inHead.
 */
private fun convertRow(row: RowNode, inHead: Boolean, context: CompileContext): TableRowBlockModel {
    val identity = context.identities.identityOf(row)
    val cells = row.c().filterIsInstance<CellNode>().map { cell ->
        val cellIdentity = context.identities.identityOf(cell)
        TableCellBlockModel(
            identity = cellIdentity,
            text = cell.a(),
            header = inHead || cell.b(),
            styles = Styles.fromAttributes(cell.c(), context.identities.attributesOf(cell), cellIdentity.hash),
        )
    }
    return TableRowBlockModel(identity = identity, header = inHead, cells = cells)
}

private fun convertPoint(item: IndentedCode, context: CompileContext): ListItemBlockModel =
    ListItemBlockModel(
        identity = context.identities.identityOf(item),
        label = item.g(),
        checked = item.h(),
        children = convertAll(item.c(), context),
    )

// Builds dotted outline numbers ("1", "1.2", ...) for headings, up to six levels deep.
private fun numberOutline(items: List<Node>): Map<Node, String> {
    val counts = IntArray(6)
    val result = LinkedHashMap<Node, String>()
    items.forEach { node ->
        val level = when (node) {
            is OrderedList -> node.a()
            is BulletList -> node.a()
            else -> return@forEach
        }
        // Levels outside 1..6 are clamped, so level 0 numbers like level 1 and level 9 like level
        // 6.
        val index = (level - 1).coerceIn(0, counts.lastIndex)
        counts[index] += 1
        // Clearing the deeper counters makes each new heading restart its sub-numbering at 1.
        for (slot in index + 1..counts.lastIndex) counts[slot] = 0
        val label = buildString {
            for (slot in 0..index) {
                if (isNotEmpty()) append('.')
                // A level skipped in the input shows as 1, not 0. For levels 1, 3, 2, 2, 1 the
                // labels are "1", "1.1.1", "1.1", "1.2", "2".
                append(counts[slot].coerceAtLeast(1))
            }
        }
        // Entries keep input order; a node seen twice keeps only its last label.
        result[node] = label
    }
    return result
}

/**
 * Concatenates text runs and code without separators, recursing through callouts and containers.
 * Any other node contributes nothing.
 */
private fun extractText(node: Node): String = buildString {
    when (node) {
        is TextRunNode -> append(node.c())
        is CodeNode -> append(node.c())
        is Callout -> node.c().forEach { append(extractText(it)) }
        is Container -> node.c().forEach { append(extractText(it)) }
    }
}

/**
 * Walks depth first in document order. A heading-like node is recorded but its children are not
 * visited, since the when picks one branch.
 */
private fun collectTargets(document: DocumentNode): List<TocEntryBlockModel> {
    val results = mutableListOf<TocEntryBlockModel>()

    fun visit(node: Node) {
        // The two heading kinds take their kind from different fields, i() and h().
        when (node) {
            is OrderedList -> results += TocEntryBlockModel(
                label = extractText(node),
                level = node.a(),
                kind = node.i(),
            )
            is BulletList -> results += TocEntryBlockModel(
                label = extractText(node),
                level = node.a(),
                kind = node.h(),
            )
            is Container -> node.c().forEach(::visit)
        }
    }

    // Starts at the document's children, so the document node itself is never recorded.
    document.c().forEach(::visit)
    return results
}

// Combines a fixed key, the lower-cased host kind and the node's identity hash.
private fun computeHostId(host: HostNode, identityHash: Long): Long {
    val kindKey = Fnv1a.hashString("DiagramHost")
    // Lower-casing gives kinds that differ only in case the same id for the same identity.
    val kind = Fnv1a.hashString(host.a().lowercase())
    return Fnv1a.hashAll(kindKey, kind, identityHash)
}

/**
 * Expands inclusive ranges into single line numbers, and overlaps collapse. For example, [1..3,
 * 2..4] gives {1, 2, 3, 4}, while a reversed range such as 5..3 adds nothing.
 */
private fun rangesToSet(ranges: List<IntRange>): Set<Int> =
    buildSet {
        ranges.forEach { range -> range.forEach { add(it) } }
    }
