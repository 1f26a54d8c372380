/*
 * Records a footnote's label, index and layout identity, without its body blocks.
 */
package doc.model

import app.hash.LayoutIdentity

data class FootnoteDefinitionMetadata(
    val label: String,
    val index: Int,
    val identity: LayoutIdentity,
)
