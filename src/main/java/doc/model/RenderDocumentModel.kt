package doc.model

import app.hash.LayoutIdentity

/**
 * Document block graph with its identity, top-level blocks and metadata.
 */
data class RenderDocumentModel(
    val identity: LayoutIdentity,
    val blocks: List<BlockModel>,
    val metadata: RenderDocumentMetadata,
)
