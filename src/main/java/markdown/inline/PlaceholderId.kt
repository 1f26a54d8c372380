/*
 * Turns a widget's layout identity into a placeholder id by wrapping the identity's stableId as
 * its long value.
 */
package markdown.inline

import doc.model.InlineWidget
import app.hash.LayoutIdentity

@JvmInline
value class PlaceholderId(val value: Long) {
    companion object {
        /**
         * Equal widget ids always give equal placeholder ids.
         */
        fun fromWidget(widget: InlineWidget): PlaceholderId = fromIdentity(widget.identity)
        fun fromIdentity(identity: LayoutIdentity): PlaceholderId = PlaceholderId(identity.stableId)
    }
}
