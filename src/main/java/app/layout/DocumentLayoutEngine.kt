package app.layout

import app.layout2.DocumentMetadata
import app.layout2.DocumentModel
import app.layout2.LayoutBlock
import doc.model.BlockModel
import doc.model.RenderDocumentModel

/**
 * In DocumentLayouter, anchor indices are positions in the document's top-level block list.
 */
internal interface DocumentLayoutEngine {
    /**
     * Layout the entire document.
     */
    fun layoutDocument(document: RenderDocumentModel, env: LayoutEnvironment): DocumentModel

    /**
     * Layout a single block.
     */
    fun layoutBlock(block: BlockModel, env: LayoutEnvironment): LayoutBlock

    /**
     * Build an anchor index for the document.
     */
    fun buildAnchorIndex(document: RenderDocumentModel): DocumentMetadata
}
