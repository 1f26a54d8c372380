/*
 * Computes a Long hash of a document tree node and, through its children, of the whole subtree
 * below it. Each node's hash starts from its class name and node id, then folds in its attributes,
 * its type-specific fields and finally its children's hashes in order. hashNode recurses through
 * hashRoot, while hashNodeWith lets the caller decide how child hashes are produced. Collections
 * are prefixed with their size and maps are walked in sorted key order, so map iteration order
 * never changes the result.
 */
package app.diagram.render

import app.hash.Fnv1a
import ast.AbbreviationNode
import ast.Admonition
import ast.HtmlTagNode
import ast.Attributed
import ast.FootnoteDefinitionNode
import ast.CustomContainerNode
import ast.FrontMatterNode
import ast.SetextHeadingNode
import ast.MarkedSpanNode
import ast.CellNode
import ast.ColumnNode
import ast.CodeNode
import ast.HtmlBlockNode
import ast.Container
import ast.AlertNode
import ast.DirectiveNode
import ast.DocumentNode
import ast.Emoji
import ast.IndentedCodeNode
import ast.Footnote
import ast.BlockDirectiveNode
import ast.TabNode
import ast.DiagramNode
import ast.LinkReferenceNode
import ast.AbbreviationDefinitionNode
import ast.ImageNode
import ast.ListItemNode
import ast.InlineMath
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
import ast.RubyNode
import ast.FencedCodeNode
import ast.TableNode
import ast.TextRunNode

object NodeHasher {
/**
 * Each child is hashed again through hashRoot, which calls back here, so call depth grows with the
 * depth of the tree.
 */
fun hashNode(node: Node): Long = hashNodeWith(node) { child -> hashRoot(child) }

/**
 * Hashes one node but takes each child's hash from hashNestedRoot instead of recursing itself;
 * hashNode passes a function that recurses.
 */
internal fun hashNodeWith(
    node: Node,
    hashNestedRoot: (Node) -> Long,
): Long {
    // The class name keeps node types with equal fields apart, with "node" used when the class has
    // no simple name; mixing in nodeId makes otherwise identical nodes with different ids hash
    // differently.
    var hash = Fnv1a.mix(Fnv1a.hashString(node::class.simpleName ?: "node"), node.nodeId.value)

    // Attributes are mixed in sorted key order before the type-specific fields.
    if (node is Attributed) hash = hash.mixStringMap(node.attributes)

    // The first matching branch wins, so a node matching several listed types adds only the
    // earliest branch's fields, and unlisted types add nothing here. Enum values such as
    // alignments enter by name rather than ordinal, and list markers by char code, e.g. '-' as 45.
    hash =
        when (node) {
            is DocumentNode ->
                hash.mixMap(node.linkReferences) { it.linkStrings() }
                    .mixMap(node.footnotes) { it.metaStrings() }
                    .mixMap(node.abbreviations) { it.metaStrings() }
            is AtxHeadingNode -> hash.mixInt(node.level).mixString(node.id)
            is SetextHeadingNode -> hash.mixInt(node.level).mixString(node.id)
            is FencedCodeNode -> hash.mixString(node.language).mixString(node.code).mixBoolean(node.showLineNumbers)
                .mixInt(node.startLine).mixRanges(node.highlightedLines)
            is IndentedCodeNode -> hash.mixString(node.code)
            is MathBlockNode -> hash.mixString(node.latex)
            is ListNode ->
                hash.mixBoolean(node.ordered)
                    .mixInt(node.startNumber)
                    .mixInt(node.bulletChar.code)
                    .mixInt(node.delimiter.code)
                    .mixBoolean(node.tight)
            is ListItemNode ->
                hash.mixBoolean(node.taskListItem)
                    .mixBoolean(node.checked)
            is HtmlBlockNode -> hash.mixString(node.text)
            is LinkReferenceNode ->
                hash.mixString(node.label)
                    .mixString(node.destination)
                    .mixString(node.title)
            is TableNode ->
                hash.mixStrings(node.alignments.map { it.name })
            is CellNode ->
                hash
                    .mixString(node.alignment.name)
                    .mixBoolean(node.header)
            is FootnoteDefinitionNode ->
                hash.mixString(node.label)
                    .mixInt(node.number)
            is AlertNode ->
                hash.mixString(node.type)
                    .mixString(node.title)
            is FrontMatterNode ->
                hash.mixString(node.format)
                    .mixString(node.content)
            is TocNode -> hash.mixInt(node.minLevel).mixInt(node.maxLevel).mixStrings(node.excludedIds).mixString(node.order)
            is AbbreviationDefinitionNode -> hash.mixString(node.text).mixString(node.description)
            is CustomContainerNode -> hash.mixString(node.type).mixString(node.title).mixStrings(node.cssClasses).mixString(node.cssId)
            is DiagramNode ->
                hash.mixString(node.kind)
                    .mixString(node.code)
            is ColumnNode -> hash.mixString(node.width)
            is BlockDirectiveNode -> hash.mixString(node.name).mixStringMap(node.args)
            is TabNode -> hash.mixString(node.title)
            is BibliographyNode -> hash.mixEntries(node.entries)
            is Admonition -> hash.mixString(node.type).mixString(node.title).mixBoolean(node.foldable).mixBoolean(node.expanded)
            is TextRunNode -> hash.mixString(node.text)
            is CodeNode -> hash.mixString(node.code)
            is LineBreak -> hash.mixBoolean(node.hard)
            is MarkedSpanNode -> hash.mixString(node.kind)
            is LinkNode ->
                hash.mixString(node.href)
                    .mixString(node.title)
            is ImageNode -> hash.mixString(node.url).mixString(node.altText).mixString(node.title)
            is Emoji -> hash.mixString(node.shortcode).mixString(node.glyph)
            is Footnote -> hash.mixString(node.label).mixInt(node.number)
            is CitationNode -> hash.mixString(node.key)
            is AbbreviationNode -> hash.mixString(node.text).mixString(node.fullText)
            is InlineMath -> hash.mixString(node.latex)
            is RubyNode -> hash.mixString(node.base).mixString(node.annotation)
            is DirectiveNode -> hash.mixString(node.name).mixString(node.label)
            is HtmlTagNode -> hash.mixString(node.tagName).mixString(node.html)
            else -> hash
        }
    // The child count goes in first, then each child in order, so reordering siblings changes the
    // hash.
    if (node is Container) {
        hash = Fnv1a.mix(hash, node.children.size.toLong())
        // Children contribute their own full hash, computed by the supplied hasher.
        for (child in node.children) {
            hash = Fnv1a.mix(hash, hashNestedRoot(child))
        }
    }
    return hash
}

/**
 * Passed as the child hasher by hashNode, which closes the recursion.
 */
private fun hashRoot(node: Node): Long = hashNode(node)

/**
 * true mixes 1 and false mixes 0.
 */
private fun Long.mixBoolean(value: Boolean): Long = Fnv1a.mix(this, if (value) 1L else 0L)

private fun Long.mixInt(value: Int): Long = Fnv1a.mix(this, value.toLong())

private fun Long.mixInteger(value: Int?): Long =
    if (value == null) {
        mixInt(0)
    } else {
        mixInt(1).mixInt(value)
    }

// A presence flag precedes the value so that null and empty strings hash differently.
private fun Long.mixString(value: String?): Long =
    if (value == null) {
        Fnv1a.mix(this, 0L)
    } else {
        // The flagged state seeds hashString, so the string's hash depends on everything mixed
        // before it.
        Fnv1a.hashString(value, Fnv1a.mix(this, 1L))
    }

/**
 * The count goes in first: ["x"] followed by a string field "y" mixes 1, x, y, while ["x", "y"]
 * mixes 2, x, y, so the two stay apart.
 */
private fun Long.mixStrings(values: List<String>): Long =
    values.fold(mixInt(values.size)) { acc, value -> acc.mixString(value) }

/**
 * Sorting the keys makes equal maps hash alike whatever their iteration order; getValue cannot
 * fail because each key comes from the map itself.
 */
private fun Long.mixStringMap(values: Map<String, String>): Long =
    values.keys.sorted().fold(mixInt(values.size)) { acc, key ->
        acc.mixString(key).mixString(values.getValue(key))
    }

/**
 * Each range adds its first and last value, e.g. 3..5 mixes 3 then 5.
 */
private fun Long.mixRanges(values: List<IntRange>): Long =
    values.fold(mixInt(values.size)) { acc, range ->
        acc.mixInt(range.first).mixInt(range.last)
    }

/**
 * Only each entry's key and text reach the hash, in key order.
 */
private fun Long.mixEntries(values: Map<String, BibliographyEntryNode>): Long =
    values.entries.sortedBy { it.key }.fold(mixInt(values.size)) { acc, entry ->
        acc.mixString(entry.key).mixString(entry.value.text)
    }

/**
 * Walks a node map in key order after its size, mixing each key followed by the strings encode
 * produces for its value.
 */
private fun <T : Node> Long.mixMap(
    values: Map<String, T>,
    encode: (T) -> List<String>,
): Long =
    values.entries.sortedBy { it.key }
        .fold(mixInt(values.size)) { acc, entry ->
            acc.mixString(entry.key).mixStrings(encode(entry.value))
        }

/**
 * A null title is encoded as an empty string because mixStrings accepts only non-null strings.
 */
private fun LinkReferenceNode.linkStrings(): List<String> = listOf(label, destination, title ?: "")
private fun FootnoteDefinitionNode.metaStrings(): List<String> = listOf(label, number.toString())
private fun AbbreviationDefinitionNode.metaStrings(): List<String> = listOf(text, description)
}
