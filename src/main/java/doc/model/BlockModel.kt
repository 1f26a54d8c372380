/*
 * Sealed root of block variants, so a `when` over its subtypes can be exhaustive; each subtype
 * exposes a layout identity.
 */
package doc.model

import app.hash.LayoutIdentity

sealed interface BlockModel {
    val identity: LayoutIdentity
}
