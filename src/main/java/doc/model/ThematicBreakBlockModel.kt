/*
 * Block with no content for a thematic break; equality rests only on its identity.
 */
package doc.model

import app.hash.LayoutIdentity

data class ThematicBreakBlockModel(override val identity: LayoutIdentity) : BlockModel
