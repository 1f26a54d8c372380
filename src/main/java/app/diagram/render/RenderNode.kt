package app.diagram.render

import ast.Node

/**
 * Renderable unit produced by [InlineNormalizer] from inline [Node] children.
 *
 * Every child is classified into one of five primitives.
 */
sealed interface RenderNode {
    /** The source node this unit stands for. */
    val node: Node
}
