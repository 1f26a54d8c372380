package ast

import scope.NodeScope
import scope.ScopeKey
import table.Alignment.ColumnAlignment

/** Paragraph. */
class ParagraphNode(override val children: List<Node>, override val attributes: Map<String, String> = emptyMap()) : Container, Attributed

/** ATX heading (`## Title {#id}`); [id] is the explicit id or a slug of the text. */
class AtxHeadingNode(
    val level: Int,
    val id: String?,
    override val children: List<Node>,
    override val attributes: Map<String, String> = emptyMap(),
) : Container, Attributed

/** Setext heading. */
class SetextHeadingNode(
    val level: Int,
    val id: String?,
    override val children: List<Node>,
    override val attributes: Map<String, String> = emptyMap(),
) : Container, Attributed

/** Block quote. */
class BlockQuoteNode(override val children: List<Node>) : Container

/** List; its children are [ListItemNode] items. */
class ListNode(
    val ordered: Boolean,
    val startNumber: Int,
    val bulletChar: Char,
    val delimiter: Char,
    val tight: Boolean,
    override val children: List<Node>,
) : Container

/** List item, optionally a task item. */
class ListItemNode(val taskListItem: Boolean, val checked: Boolean, override val children: List<Node>) : Container

/** Fenced code; the info string's `key="value"` pairs (e.g. `title`) are its attributes. */
class FencedCodeNode(
    val language: String,
    val code: String,
    val showLineNumbers: Boolean,
    val startLine: Int,
    val highlightedLines: List<IntRange>,
    override val attributes: Map<String, String> = emptyMap(),
) : Attributed

/** Indented code. */
class IndentedCodeNode(val code: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Diagram (fenced code in mermaid, plantuml or graphviz). */
class DiagramNode(val kind: String, val code: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Display math. */
class MathBlockNode(val latex: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** HTML block. */
class HtmlBlockNode(val text: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Thematic break. */
class ThematicBreakNode(override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Page break (`<!-- pagebreak -->`). */
class PageBreakNode(override val attributes: Map<String, String> = emptyMap()) : Attributed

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
class AlertNode(val type: String, val title: String, override val children: List<Node>) : Container

/** Admonition (`!!!`, or foldable `???` / `???+` which starts expanded). */
class Admonition(
    val type: String,
    val title: String,
    val foldable: Boolean,
    val expanded: Boolean,
    override val children: List<Node>,
) : Container

/** Custom container (`::: type Title {#id .class}`). */
class CustomContainerNode(
    val type: String,
    val title: String,
    val cssClasses: List<String>,
    val cssId: String?,
    override val children: List<Node>,
) : Container

/** Columns; its children are [ColumnNode] columns. */
class ColumnsNode(override val children: List<Node>) : Container

/** Column with its width (`40%`, `200px` or empty for flexible). */
class ColumnNode(val width: String, override val children: List<Node>) : Container

/** Definition list of [DefinitionTermNode] terms and [DefinitionDescriptionNode] descriptions. */
class DefinitionListNode(override val children: List<Node>) : Container

/** Definition term (inline children). */
class DefinitionTermNode(override val children: List<Node>, override val attributes: Map<String, String> = emptyMap()) : Container, Attributed

/** Definition description (block children). */
class DefinitionDescriptionNode(override val children: List<Node>) : Container

/** Footnote definition; keyed by its label so its id does not move with its siblings. */
class FootnoteDefinitionNode(val label: String, val number: Int, override val children: List<Node>) : Container {
    override fun scope(): NodeScope = NodeScope.Named("footnote")

    override fun position(): ScopeKey = ScopeKey(label)
}

/** Table of contents (`[TOC min=2 max=3 exclude=intro order=desc]`). */
class TocNode(
    val minLevel: Int,
    val maxLevel: Int,
    val excludedIds: List<String>,
    val order: String,
    override val attributes: Map<String, String> = emptyMap(),
) : Attributed

/** Block directive (`:::name{key="value"}`). */
class BlockDirectiveNode(val name: String, val args: Map<String, String>, override val children: List<Node>) : Container

/** Tab set; its children are [TabNode] tabs. */
class TabSetNode(override val children: List<Node>) : Container

/** Tab (`=== "Title"`). */
class TabNode(val title: String, override val children: List<Node>) : Container

/** Bibliography: entries by key. */
class BibliographyNode(val entries: Map<String, BibliographyEntryNode>, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Bibliography entry (`[@key]: text`). */
class BibliographyEntryNode(val key: String, val text: String, override val attributes: Map<String, String> = emptyMap()) : Attributed

/** Front matter. */
class FrontMatterNode(val format: String, val content: String, override val attributes: Map<String, String> = emptyMap()) : Attributed, HiddenNode

/** Link reference definition (`[x]: /url "t"`). */
class LinkReferenceNode(
    val label: String,
    val destination: String,
    val title: String?,
    override val attributes: Map<String, String> = emptyMap(),
) : Attributed

/** Abbreviation definition (`*[HTML]: Hyper Text Markup Language`). */
class AbbreviationDefinitionNode(val text: String, val description: String, override val attributes: Map<String, String> = emptyMap()) : Attributed
