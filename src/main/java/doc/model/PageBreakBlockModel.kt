/*
 * Block with no content, so its data-class equality rests only on its identity.
 */
package doc.model

import app.hash.LayoutIdentity

data class PageBreakBlockModel(override val identity: LayoutIdentity) : BlockModel
