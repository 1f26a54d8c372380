package ast

import app.hash.Fnv1a
import scope.NodeScope
import scope.ScopeKey

/**
 * A node of the parsed Markdown tree. Nodes compare by identity, since maps are keyed by node.
 * Every node is a [Container] or an [Attributed] leaf.
 */
sealed interface Node {
    /** Explicit `{#id}` of the node, hashed; 0 without one. */
    val nodeId: NodeId
        get() = NodeId((this as? Attributed)?.attributes?.get("id")?.let { Fnv1a.hashString(it) } ?: 0L)

    /** Nodes with a scope take their id from [position] instead of their child index. */
    fun scope(): NodeScope = NodeScope.Unscoped

    fun position(): ScopeKey = ScopeKey("")
}

/** A node with child nodes. */
sealed interface Container : Node {
    val children: List<Node>
}

/** A node with `{key=value}` attributes (empty when the source gave none). */
sealed interface Attributed : Node {
    val attributes: Map<String, String>
}

/** Marks nodes that render nothing. */
sealed interface HiddenNode : Node

@JvmInline
value class NodeId(val value: Long)
