/*
 * Sealed interface; every implementer must expose a layout identity and be declared in the same
 * module and package.
 */
package doc.model

import app.hash.LayoutIdentity

sealed interface WidgetNode {
    val identity: LayoutIdentity
}
