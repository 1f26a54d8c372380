package app.diagram.render

import app.hash.Fnv1a
import doc.ast.Admonition
import doc.ast.Alignment
import doc.ast.Anchor
import doc.ast.Attribute
import doc.ast.Attributed
import doc.ast.BlockNode
import doc.ast.BoxNode
import doc.ast.Break
import doc.ast.BreakNode
import doc.ast.BulletList
import doc.ast.Callout
import doc.ast.CellNode
import doc.ast.Checkbox
import doc.ast.ChoiceItemNode
import doc.ast.Comment
import doc.ast.Container
import doc.ast.DocumentNode
import doc.ast.Emoji
import doc.ast.Emphasis
import doc.ast.Entity
import doc.ast.Footnote
import doc.ast.FrameNode
import doc.ast.HeadingNode
import doc.ast.Highlight
import doc.ast.HostNode
import doc.ast.IndentedCode
import doc.ast.LinkDefinition
import doc.ast.LinkNode
import doc.ast.Location
import doc.ast.MapNode
import doc.ast.Marker
import doc.ast.Mention
import doc.ast.MetadataEntry
import doc.ast.Node
import doc.ast.OrderedList
import doc.ast.Quote
import doc.ast.RangeNode
import doc.ast.Reference
import doc.ast.SectionNode
import doc.ast.Spoiler
import doc.ast.Subscript
import doc.ast.Sup
import doc.ast.Underline

/**
 * Each child is hashed by a fresh hashNode call, so the recursion depth equals the tree depth.
 */
fun hashNode(node: Node): Long = hashNodeWith(node) { child -> hashRoot(child) }

private fun hashNodeWith(
    node: Node,
    hashNestedRoot: (Node) -> Long,
): Long {
    // The class name seeds the hash, so nodes with equal fields but different types differ.
    // Anonymous classes have no simple name and fall back to "node". The node id is mixed in, so
    // identical content with different ids also differs.
    var hash = Fnv1a.mix(Fnv1a.hashString(node::class.simpleName ?: "node"), node.nodeId.value)

    // Attributes are mixed before type fields, with keys sorted so map order has no effect.
    if (node is Attributed) hash = hash.mixStringMap(node.attributes)

    // Only the first matching branch runs, so a node matching two branches hashes only the earlier
    // branch's fields. Unmatched types add nothing here.
    hash =
        when (node) {
            is DocumentNode ->
                hash.mixMap(node.footnotes) { it.linkStrings() }
                    .mixMap(node.headings) { it.metaStrings() }
                    .mixMap(node.metadata) { it.metaStrings() }
            is OrderedList -> hash.mixInt(node.start).mixBoolean(node.spread).mixInteger(node.blockCount).mixString(node.delimiter)
            is BulletList -> hash.mixString(node.marker).mixBoolean(node.spread).mixString(node.indent)
            is HeadingNode -> hash.mixInt(node.level)
            is BreakNode -> hash.mixString(node.type)
            is SectionNode -> hash.mixString(node.type).mixString(node.title).mixInt(node.indent).mixBoolean(node.comment)
                .mixInt(node.count).mixString(node.style.className).mixRanges(node.lineRanges).mixInteger(node.blockCount).mixString(node.suffix)
            is Emphasis -> hash.mixString(node.marker)
            is LinkNode ->
                hash.mixString(node.href)
                    .mixInt(node.tag)
                    .mixInt(node.span)
                    .mixBoolean(node.blank)
                    .mixInt(node.linkStart)
                    .mixInt(node.linkLength)
            is IndentedCode ->
                hash.mixInt(node.spaces)
                    .mixInt(node.tabs)
                    .mixBoolean(node.comment)
                    .mixInt(node.connector)
                    .mixInt(node.blockCount)
            is Comment -> hash.mixString(node.text)
            is LinkDefinition ->
                hash.mixString(node.label)
                    .mixString(node.destination)
                    .mixString(node.title)
            is Alignment ->
                hash.mixStrings(node.values.map { it.name })
                    .mixInt(node.dividerLength)
            is CellNode ->
                hash
                    .mixString(node.alignment.name)
                    .mixString(node.marker)
                    .mixBoolean(node.comment)
            is BlockNode ->
                hash.mixString(node.format)
                    .mixInt(node.year)
            is Entity ->
                hash.mixString(node.kind)
                    .mixInt(node.year)
            is Break -> hash.mixString(node.text)
            is RangeNode -> hash.mixString(node.path).mixString(node.strokeWidth).mixString(node.domain).mixString(node.label)
            is MetadataEntry -> hash.mixString(node.key).mixString(node.value)
            is BoxNode -> hash.mixString(node.title).mixString(node.style).mixInt(node.width).mixInt(node.height)
            is HostNode -> hash.mixString(node.kind)
            is ChoiceItemNode -> hash.mixString(node.marker)
            is FrameNode -> hash.mixString(node.path).mixString(node.defaultColor)
            is Highlight -> hash.mixString(node.color)
            is MapNode -> hash.mixEntries(node.locations)
            is Admonition -> hash.mixString(node.kind).mixString(node.icon).mixString(node.label).mixString(node.marker).mixString(node.suffix)
            is Spoiler -> hash.mixString(node.marker)
            is Mention -> hash.mixString(node.prefix)
            is Callout -> hash.mixString(node.kind).mixString(node.variant).mixString(node.marker)
            is Emoji -> hash.mixString(node.name).mixString(node.glyph).mixString(node.domain).mixString(node.shortcode).mixString(node.category)
            is Footnote -> hash.mixString(node.marker).mixString(node.kind).mixString(node.connector)
            is Quote -> hash.mixString(node.marker)
            is Anchor -> hash.mixString(node.marker).mixString(node.cloze)
            is Underline -> hash.mixString(node.marker).mixString(node.tag)
            is Sup -> hash.mixString(node.tag)
            is Attribute -> hash.mixString(node.marker).mixString(node.surface)
            is Subscript -> hash.mixString(node.marker).mixString(node.tag)
            is Marker -> hash.mixString(node.marker)
            is Checkbox -> hash.mixString(node.marker).mixString(node.defaultItem)
            is Reference -> hash.mixString(node.marker).mixString(node.attribution)
            else -> hash
        }
    // The kind goes in before the children. Children are mixed in list order, so reordering them
    // changes the hash.
    if (node is Container) {
        hash = Fnv1a.mix(hash, node.kind)
        // Children contribute their own full hash, computed by the supplied hasher.
        for (child in node.children) {
            hash = Fnv1a.mix(hash, hashNestedRoot(child))
        }
    }
    return hash
}

private fun hashRoot(node: Node): Long = hashNode(node)

private fun Long.mixBoolean(value: Boolean): Long = Fnv1a.mix(this, if (value) 1L else 0L)

private fun Long.mixInt(value: Int): Long = Fnv1a.mix(this, value.toLong())

/**
 * A presence flag keeps null apart from zero: null mixes 0, while 0 mixes 1 then 0.
 */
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
        // The running hash is passed as the seed, so the string's bytes continue the chain.
        Fnv1a.hashString(value, Fnv1a.mix(this, 1L))
    }

/**
 * The count goes first, so lists of different lengths cannot line up with the fields that follow.
 */
private fun Long.mixStrings(values: List<String>): Long =
    values.fold(mixInt(values.size)) { acc, value -> acc.mixString(value) }

/**
 * Sorted keys make the result independent of insertion order.
 */
private fun Long.mixStringMap(values: Map<String, String>): Long =
    values.keys.sorted().fold(mixInt(values.size)) { acc, key ->
        acc.mixString(key).mixString(values.getValue(key))
    }

/**
 * Only the first and last bounds are mixed, so 3..7 contributes 3 then 7.
 */
private fun Long.mixRanges(values: List<IntRange>): Long =
    values.fold(mixInt(values.size)) { acc, range ->
        acc.mixInt(range.first).mixInt(range.last)
    }

private fun Long.mixEntries(values: Map<String, Location>): Long =
    values.entries.sortedBy { it.key }.fold(mixInt(values.size)) { acc, entry ->
        acc.mixString(entry.key).mixInt(entry.value.pos).mixInt(entry.value.end)
    }

private fun <T : Node> Long.mixMap(
    values: Map<String, T>,
    encode: (T) -> List<String>,
): Long =
    values.entries.sortedBy { it.key }
        .fold(mixInt(values.size)) { acc, entry ->
            acc.mixString(entry.key).mixStrings(encode(entry.value))
        }

/**
 * Here a null title encodes as an empty string, so inside footnotes the two hash alike.
 */
private fun LinkDefinition.linkStrings(): List<String> = listOf(label, destination, title ?: "")
private fun BlockNode.metaStrings(): List<String> = listOf(format, year.toString())
private fun MetadataEntry.metaStrings(): List<String> = listOf(key, value)
