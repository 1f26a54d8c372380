/*
 * Flattens inline AST children into a list of text and widget atoms, each carrying the marks of
 * every span that encloses it. compile turns the block's style and class attributes into an
 * optional base mark, then an AtomBuilder walks the normalised children, appending marks by list
 * concatenation as it descends, so outer marks always precede inner ones. Each atom's id hashes
 * the seed with the atom's index at the moment it is added, and its revision hashes its content
 * with that id. Spoilers recurse into compile, seeded with their own atom's revision.
 */
package app.diagram.render

import app.hash.Fnv1a
import app.hash.LayoutIdentity
import ast.AbbreviationNode
import ast.HtmlTagNode
import ast.MarkedSpanNode
import ast.CodeNode
import ast.Container
import ast.DirectiveNode
import ast.Emoji
import ast.Footnote
import ast.ImageNode
import ast.InlineMath
import ast.LineBreak
import ast.LinkNode
import ast.Node
import ast.CitationNode
import ast.RubyNode
import ast.Spoiler
import ast.TextRunNode
import doc.model.DirectiveInlineWidgetModel
import doc.model.ImageWidgetModel
import doc.model.InlineAtom
import doc.model.InlineCodeWidgetModel
import doc.model.InlineMathWidgetModel
import doc.model.InlineModel
import doc.model.InlineWidget
import doc.model.RubyTextWidgetModel
import doc.model.SpanMark
import doc.model.SpoilerWidgetModel
import doc.model.TextAtom
import doc.model.WidgetAtom

/** Compiles inline AST children into an [InlineModel] of marked text atoms and widgets. */
internal object InlineCompiler {
    private val STYLE_KEYS = setOf("style", "class")

    /**
     * [attributes] are the block's; its `style` / `class` put the `styled` mark on every atom.
     * Atom identities derive from [seed] and each atom's position and content.
     */
    fun compile(children: List<Node>, attributes: Map<String, String>, seed: Long): InlineModel {
        // style and class share one "styled" mark whose payload holds both values.
        val styled = attributes.filterKeys { it in STYLE_KEYS }
        val builder = AtomBuilder(seed)
        builder.addAll(children, if (styled.isEmpty()) emptyList() else listOf(SpanMark("styled", styled)))
        // The model revision hashes only the seed and the atom count, so text edits that keep the
        // count leave it unchanged.
        return InlineModel(identity(seed, Fnv1a.hashAll(seed, builder.atoms.size.toLong())), builder.atoms)
    }

    /**
     * Uses the given value as the id and puts the same revision in both revision slots.
     */
    private fun identity(seed: Long, revision: Long) = LayoutIdentity(seed, revision, revision, 0)

    private class AtomBuilder(private val seed: Long) {
        // Atoms are kept in emission order; the current size is also the index of the next atom.
        val atoms = mutableListOf<InlineAtom>()

        private fun nextIdentity(content: String): LayoutIdentity {
            // Ids are positional: adding an atom earlier in the line shifts the id of every atom
            // after it.
            val id = Fnv1a.hashAll(seed, atoms.size.toLong())
            return identity(id, Fnv1a.hashString(content, id))
        }

        private fun text(text: String, marks: List<SpanMark>) {
            // Empty text emits nothing and does not use up an index.
            if (text.isNotEmpty()) atoms += TextAtom(nextIdentity(text), text, marks)
        }

        private fun widget(content: String, create: (LayoutIdentity) -> InlineWidget) {
            // The identity is taken before the widget is built, so the atom and its widget share
            // it.
            val identity = nextIdentity(content)
            atoms += WidgetAtom(identity, create(identity))
        }

        fun addAll(children: List<Node>, marks: List<SpanMark>) {
            InlineNormalizer.normalize(children).forEach { add(it, marks) }
        }

        private fun add(unit: RenderNode, marks: List<SpanMark>) {
            when (unit) {
                is AstInlineSource -> addNode(unit.node, marks)
                is GroupNode -> {
                    // A span's own style / class attributes become the payload of its styled mark.
                    val groupMarks = unit.marks.map { mark ->
                        if (mark.kind == "styled") mark.copy(payload = unit.opening.attributes.filterKeys { it in STYLE_KEYS }) else mark
                    }
                    // Outer marks come first, followed by the group's own marks.
                    unit.children.forEach { add(it, marks + groupMarks) }
                }
                is MarkerNode -> text("\n", marks)
                is StyledNode -> text(unit.base, marks + styledMarks(unit))
                is HiddenHtmlInlineSource -> Unit
            }
        }

        // The node's kind is always the first mark, followed by the set flags in a fixed order.
        private fun styledMarks(node: StyledNode): List<SpanMark> = buildList {
            add(SpanMark(node.kind))
            if (node.bold) add(SpanMark("strong"))
            if (node.italic) add(SpanMark("emphasis"))
            if (node.underline) add(SpanMark("underline"))
            if (node.strike) add(SpanMark("strikethrough"))
        }

        private fun addNode(node: Node, marks: List<SpanMark>) {
            when (node) {
                is TextRunNode -> text(node.text, marks)
                is LineBreak -> text(if (node.hard) "\n" else " ", marks)
                is MarkedSpanNode -> addAll(node.children, marks + SpanMark(node.kind))
                is LinkNode -> addAll(
                    node.children,
                    marks + SpanMark("link", buildMap {
                        // target is always present; title is added only when the link has one.
                        put("target", node.href)
                        node.title?.let { put("title", it) }
                    }),
                )
                is AbbreviationNode -> text(node.text, marks + SpanMark("abbreviation", mapOf("fullText" to node.fullText)))
                is Footnote -> text(node.number.toString(), marks + SpanMark("footnote", mapOf("label" to node.label)))
                is CitationNode -> text(node.key, marks + SpanMark("citation", mapOf("key" to node.key)))
                is Emoji -> text(node.glyph, marks)
                is HtmlTagNode -> text(node.html, marks + SpanMark("inline_html"))
                is CodeNode -> widget(node.code) { InlineCodeWidgetModel(it, node.code) }
                is InlineMath -> widget(node.latex) { InlineMathWidgetModel(it, node.latex) }
                is ImageNode -> widget(node.url) {
                    // Non-numeric sizes such as "50%" become null width or height; the raw
                    // attributes are still passed on.
                    ImageWidgetModel(
                        identity = it,
                        url = node.url,
                        altText = node.altText,
                        title = node.title,
                        width = node.attributes["width"]?.toIntOrNull(),
                        height = node.attributes["height"]?.toIntOrNull(),
                        attributes = node.attributes,
                    )
                }
                is RubyNode -> widget(node.base + "|" + node.annotation) { RubyTextWidgetModel(it, node.base, node.annotation) }
                is Spoiler -> {
                    // The plain text serves as both the hash input and the widget's text; the
                    // children are compiled with no attributes or outer marks, seeded by this
                    // atom's revision.
                    val text = plainText(node.children)
                    widget(text) { SpoilerWidgetModel(it, compile(node.children, emptyMap(), it.contentRevision), text) }
                }
                is DirectiveNode -> widget(node.name + node.label) { DirectiveInlineWidgetModel(it, node.name, node.args, node.label) }
                is Container -> addAll(node.children, marks)
                else -> Unit
            }
        }

        // Joins without separators; every line break becomes a space, containers recurse, and any
        // other node adds nothing.
        private fun plainText(nodes: List<Node>): String = nodes.joinToString("") { node ->
            when (node) {
                is TextRunNode -> node.text
                is CodeNode -> node.code
                is Emoji -> node.glyph
                is AbbreviationNode -> node.text
                is LineBreak -> " "
                is Container -> plainText(node.children)
                else -> ""
            }
        }
    }
}
