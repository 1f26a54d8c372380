/*
 * Inline content run: atoms kept in order, plus an identity for the run itself.
 */
package doc.model

import app.hash.LayoutIdentity

data class InlineModel(
    val identity: LayoutIdentity,
    val atoms: List<InlineAtom>,
)
