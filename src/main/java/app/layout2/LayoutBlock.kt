/*
 * Sealed base for top-level laid-out blocks, each exposing an identity and frame.
 */
package app.layout2

import app.hash.LayoutIdentity

sealed interface LayoutBlock {
    val identity: LayoutIdentity
    val frame: LayoutRect
}
