package app.diagram.render

import app.hash.Fnv1a
import app.hash.LayoutIdentity
import ast.Attributed
import ast.Container
import ast.DocumentNode
import ast.HiddenNode
import ast.Node
import ast.TocNode
import scope.NodeScope

internal class NodeIdentityAssigner(document: DocumentNode) {
    private val nodeIds = mutableMapOf<Node, Long>()
    private val nodeHashes = mutableMapOf<Node, Long>()

    // A TOC lists headings and a heading shows its outline number, both taken from elsewhere in the
    // document, so they are hashed into those nodes (and through them into their containers).
    private val tocHash = Fnv1a.hashString(collectTargets(document).toString())
    private val outline = numberOutline(document.children.filterNot { it is HiddenNode })

    init {
        // A fixed seed makes root ids depend only on the tree, not on the run.
        assignIds(document, parentId = Fnv1a.hashString("render-document-root"), index = 0)
    }

    fun identityOf(node: Node): LayoutIdentity {
        val identity = idOf(node)
        val hash = hashOf(node)
        // Both hash fields combine id and content hash, so a change to either one changes the
        // identity.
        val revision = Fnv1a.hashAll(identity, hash)
        return LayoutIdentity(
            stableId = identity,
            contentRevision = revision,
            layoutRevision = revision,
            paintRevision = 0,
        )
    }

    /** The node's attributes, empty for nodes that carry none. */
    fun attributesOf(node: Node): Map<String, String> = (node as? Attributed)?.attributes.orEmpty()

    /**
     * Only nodes reached from the document in init have ids. Any other node throws.
     */
    fun idOf(node: Node): Long = nodeIds[node] ?: error(
        "Node is outside the document identity scope: ${node::class.simpleName}",
    )

    /**
     * Memoized per node. Passing hashOf as the child hasher lets child hashes reuse the cache.
     */
    fun hashOf(node: Node): Long = nodeHashes.getOrPut(node) {
        NodeHasher.hashNodeWith(node, ::hashOf)
            .let { if (node is TocNode) Fnv1a.mix(it, tocHash) else Fnv1a.hashString(outline[node].orEmpty(), it) }
    }

    /**
     * Assigns ids depth-first. Each id combines the parent id and the node type with
     * either the node's scope key and position or, when unscoped, its child index.
     */
    private fun assignIds(
        node: Node,
        parentId: Long,
        index: Int,
    ) {
        val typeName = node::class.simpleName ?: "node"
        val typeHash = Fnv1a.hashString(typeName)
        val scope = node.scope()
        val id = when {
            node is DocumentNode -> Fnv1a.hashAll(parentId, typeHash)
            // Scoped nodes leave the child index out, so their id does not depend on their sibling
            // position.
            scope != NodeScope.Unscoped -> Fnv1a.hashAll(
                parentId,
                typeHash,
                scope.key().hash(),
                node.position().hash(),
            )
            else -> Fnv1a.hashAll(parentId, typeHash, index.toLong())
        }
        nodeIds[node] = id

        if (node is Container) {
            node.children.forEachIndexed { childIndex, child ->
                assignIds(child, id, childIndex)
            }
        }
    }
}
