/*
 * Block that groups bibliography entries, in list order, under a single identity.
 */
package doc.model

import app.hash.LayoutIdentity

data class BibliographyDefinitionBlockModel(
    override val identity: LayoutIdentity,
    val entries: List<BibliographyEntryBlockModel>
) : BlockModel
