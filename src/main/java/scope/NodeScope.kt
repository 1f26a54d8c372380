package scope

import app.hash.Fnv1a

/** Where a node's identity comes from: its child index, or a named scope plus a key in it. */
sealed class NodeScope {
    object Unscoped : NodeScope()

    data class Named(val name: String) : NodeScope()

    fun key(): ScopeKey = ScopeKey((this as? Named)?.name.orEmpty())
}

/** A key whose hash stays the same wherever the node sits among its siblings. */
data class ScopeKey(val value: String) {
    fun hash(): Long = Fnv1a.hashString(value)
}
