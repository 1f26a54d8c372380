package markdown.inline

import doc.model.InlineWidget
import app.hash.LayoutIdentity

@JvmInline
value class Stamp(val value: Long) {
    companion object {
        /**
         * Equal widget ids always give equal stamps.
         */
        fun fromSource(source: InlineWidget): Stamp = fromInput(source.identity)
        fun fromInput(source: LayoutIdentity): Stamp = Stamp(source.stableId)
    }
}
