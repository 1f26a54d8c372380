/*
 * Turns a render document into a positioned layout. layoutDocument sends every top-level block
 * through LayoutEngine.layoutAllNodes from y 0 at viewport width. It then packages the blocks with
 * the total size and a footnote anchor index. layoutBlock lays out one block alone at the origin,
 * with no preceding block.
 */
package app.layout

import app.layout2.DocumentMetadata
import app.layout2.DocumentModel
import app.layout2.LayoutBlock
import app.layout2.LayoutSize
import doc.model.BlockModel
import doc.model.FootnoteDefinitionBlockModel
import doc.model.RenderDocumentModel

internal object DocumentLayouter : DocumentLayoutEngine {
    override fun layoutDocument(
        document: RenderDocumentModel, 
        env: LayoutEnvironment
    ): DocumentModel {
        val (blocks, totalHeight) = LayoutEngine.layoutAllNodes(
            nodes = document.blocks,
            startY = 0f,
            previousEndY = 0f,
            baseMaxWidth = env.viewportWidth,
            env = env
        )
        val geometry = LayoutSize(
            width = env.viewportWidth,
            height = totalHeight.coerceAtLeast(0f)
        )
        val index = buildAnchorIndex(document)
        return DocumentModel(
            identity = document.identity,
            blocks = blocks,
            totalSize = geometry,
            metadata = index
        )
    }

    override fun layoutBlock(
        block: BlockModel, 
        env: LayoutEnvironment
    ): LayoutBlock {
        return LayoutEngine.layoutNode(
            node = block,
            startY = 0f,
            previousEndY = 0f,
            maxWidth = env.viewportWidth,
            env = env
        )
    }

    override fun buildAnchorIndex(document: RenderDocumentModel): DocumentMetadata {
        // Only top-level blocks are scanned. Definitions without a label are skipped, and if a
        // label repeats, the later block's index replaces the earlier one.
        val map = buildMap<String, Int> {
            document.blocks.forEachIndexed { index, block ->
                if (block is FootnoteDefinitionBlockModel) {
                    val label = block.label
                    if (label != null) {
                        put(label, index)
                    }
                }
            }
        }
        return DocumentMetadata(footnoteDefinitionItemIndexes = map)
    }
}
