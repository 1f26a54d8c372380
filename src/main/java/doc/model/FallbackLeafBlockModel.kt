/*
 * Childless block holding only a layout identity and no content of its own.
 */
package doc.model

import app.hash.LayoutIdentity

data class FallbackLeafBlockModel(
    override val identity: LayoutIdentity,
) : BlockModel
