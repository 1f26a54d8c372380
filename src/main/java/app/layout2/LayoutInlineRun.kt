/*
 * Common shape of every run on a line: an identity and a frame.
 */
package app.layout2

import app.hash.LayoutIdentity

internal sealed interface LayoutInlineRun {
    val identity: LayoutIdentity
    val frame: LayoutRect
}
