package ast

import scope.NodeScope
import scope.ScopeKey
import table.Alignment.ColumnAlignment

// Block nodes. The class names do not follow the construct (see DESIGN.md section 3): each
// comment names the construct the class stands for.

/** Paragraph. */
class HeadingNode(override val children: List<Node>, override val attributes: Map<String, String> = emptyMap()) : Container, Attributed

/** ATX heading (`## Title {#id}`); [id] is the explicit id or a slug of the text. */
class OrderedList(
    val level: Int,
    val id: String?,
    override val children: List<Node>,
    override val attributes: Map<String, String> = emptyMap(),
) : Container, Attributed

/** Setext heading. */
class BulletList(
    val level: Int,
    val id: String?,
    override val children: List<Node>,
    override val attributes: Map<String, String> = emptyMap(),
) : Container, Attributed

/** Block quote. */
class Emphasis(override val children: List<Node>) : Container

/** List; its children are [IndentedCode] items. */
class ListNode(
    val ordered: Boolean,
    val startNumber: Int,
    val bulletChar: Char,
    val delimiter: Char,
    val tight: Boolean,
    override val children: List<Node>,
) : Container

/** List item, optionally a task item. */
class IndentedCode(val taskListItem: Boolean, val checked: Boolean, override val children: List<Node>) : Container

/** Fenced code; the info string's `key="value"` pairs (e.g. `title`) are its attributes. */
class SectionNode(
    val language: String,
    val code: String,
    val showLineNumbers: Boolean,
    val startLine: Int,
    val highlightedLines: List<IntRange>,
    override val attributes: Map<String, String> = emptyMap(),
) : Attributed

/** Indented code. */
class EmptyNode(val code: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Diagram (fenced code in mermaid, plantuml or graphviz). */
class HostNode(val kind: String, val code: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Display math. */
class MarkerNode(val latex: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** HTML block. */
class Comment(val text: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Thematic break. */
class SpacerNode(override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Page break (`<!-- pagebreak -->`). */
class BreakNode(override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Table. */
class TableNode(val alignments: List<ColumnAlignment>, override val children: List<Node>) : Container

class TableHeadNode(override val children: List<Node>) : Container

class TableBodyNode(override val children: List<Node>) : Container

class RowNode(override val children: List<Node>) : Container

class CellNode(
    val alignment: ColumnAlignment,
    val header: Boolean,
    override val children: List<Node>,
    override val attributes: Map<String, String> = emptyMap(),
) : Container, Attributed

/** GitHub alert (`> [!NOTE] title`). */
class DefinitionNode(val type: String, val title: String, override val children: List<Node>) : Container

/** Admonition (`!!!`, or foldable `???` / `???+` which starts expanded). */
class Admonition(
    val type: String,
    val title: String,
    val foldable: Boolean,
    val expanded: Boolean,
    override val children: List<Node>,
) : Container

/** Custom container (`::: type Title {#id .class}`). */
class BoxNode(
    val type: String,
    val title: String,
    val cssClasses: List<String>,
    val cssId: String?,
    override val children: List<Node>,
) : Container

/** Columns; its children are [ChoiceItemNode] columns. */
class ItemListNode(override val children: List<Node>) : Container

/** Column with its width (`40%`, `200px` or empty for flexible). */
class ChoiceItemNode(val width: String, override val children: List<Node>) : Container

/** Definition list of [ChoiceOptionNode] terms and [ChoiceGroupNode] descriptions. */
class ChoiceNode(override val children: List<Node>) : Container

/** Definition term (inline children). */
class ChoiceOptionNode(override val children: List<Node>, override val attributes: Map<String, String> = emptyMap()) : Container, Attributed

/** Definition description (block children). */
class ChoiceGroupNode(override val children: List<Node>) : Container

/** Footnote definition; keyed by its label so its id does not move with its siblings. */
class BlockNode(val label: String, val number: Int, override val children: List<Node>) : Container {
    override fun scope(): NodeScope = NodeScope.Named("footnote")

    override fun position(): ScopeKey = ScopeKey(label)
}

/** Table of contents (`[TOC min=2 max=3 exclude=intro order=desc]`). */
class RangeNode(
    val minLevel: Int,
    val maxLevel: Int,
    val excludedIds: List<String>,
    val order: String,
    override val attributes: Map<String, String> = emptyMap(),
) : Attributed

/** Block directive (`:::name{key="value"}`). */
class FrameNode(val name: String, val args: Map<String, String>, override val children: List<Node>) : Container

/** Tab set; its children are [Highlight] tabs. */
class TopicNode(override val children: List<Node>) : Container

/** Tab (`=== "Title"`). */
class Highlight(val title: String, override val children: List<Node>) : Container

/** Bibliography: entries by key. */
class MapNode(val locations: Map<String, Location>, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Bibliography entry (`[@key]: text`). */
class Location(val key: String, val text: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Front matter. */
class Break(val format: String, val content: String, override val attributes: Map<String, String> = emptyMap()) : Attributed, HiddenNode

/** Link reference definition (`[x]: /url "t"`). */
class IgnoredNodeB(
    val label: String,
    val destination: String,
    val title: String?,
    override val attributes: Map<String, String> = emptyMap(),
) : Attributed

/** Abbreviation definition (`*[HTML]: Hyper Text Markup Language`). */
class IgnoredNodeC(val text: String, val description: String, override val attributes: Map<String, String> = emptyMap()) : Attributed
