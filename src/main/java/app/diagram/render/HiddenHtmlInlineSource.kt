package app.diagram.render

import ast.HtmlTagNode
import ast.Node

/**
 * Exposes an HtmlTagNode as an inline source; node() returns that same anchor.
 */
data class HiddenHtmlInlineSource(val anchor: HtmlTagNode) : RenderNode {
    override val node: Node get() = anchor
}
