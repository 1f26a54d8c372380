package app.diagram.render

import ast.AnchorNode
import ast.Node

/**
 * Exposes an AnchorNode as an inline source; node() returns that same anchor.
 */
data class HiddenHtmlInlineSource(val anchor: AnchorNode) : RenderNode {
    override val node: Node get() = anchor
}
