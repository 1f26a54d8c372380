/*
 * Wraps an AST node as a RenderNode that reports that node as its own.
 */
package app.diagram.render

import ast.Node

internal data class AstInlineSource(
    val anchor: Node
) : RenderNode {
    override val node: Node
        get() = anchor
}
