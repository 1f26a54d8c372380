package app.diagram.render

import ast.HtmlTagNode
import ast.Node
import doc.model.SpanMark

/** An opening tag, its matching closing tag and what lies between, rendered with [marks]. */
internal data class GroupNode(
    val opening: HtmlTagNode,
    val closing: HtmlTagNode,
    val marks: List<SpanMark>,
    val children: List<RenderNode>,
) : RenderNode {
    override val node: Node
        get() = opening
}

/** A tag that stands for a line break. */
internal data class MarkerNode(val anchor: HtmlTagNode) : RenderNode {
    override val node: Node
        get() = anchor
}

/** A tag rendered as styled text on its own. */
internal data class StyledNode(
    val anchor: HtmlTagNode,
    val kind: String,
    val base: String,
    val bold: Boolean,
    val italic: Boolean,
    val underline: Boolean,
    val strike: Boolean,
) : RenderNode {
    override val node: Node
        get() = anchor
}
