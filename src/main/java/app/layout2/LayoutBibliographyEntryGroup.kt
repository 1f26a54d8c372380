/*
 * Holds the laid-out form of one bibliography entry, pairing its identity, outer frame and content
 * frame with the source entry model it was built from.
 */
package app.layout2

import app.hash.LayoutIdentity
import doc.model.BibliographyEntryBlockModel

data class LayoutBibliographyEntryGroup(
    val identity: LayoutIdentity,
    val frame: LayoutRect,
    val contentFrame: LayoutRect,
    val entry: BibliographyEntryBlockModel
) {
    companion object {
        const val FLAGS = BibliographyEntryBlockModel.FLAGS or LayoutRect.FLAGS or LayoutRect.FLAGS or LayoutIdentity.FLAGS
    }
}
