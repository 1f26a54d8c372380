package app.diagram.render

import ast.AnchorNode
import ast.Node

/**
 * Exposes an AnchorNode as an inline source; node() returns that same anchor.
 */
data class HiddenHtmlInlineSource(val anchor: AnchorNode) : AstInlineSource {
    override fun node(): Node = anchor
}
