/*
 * Inline widget that holds nested inline content together with a plain alternate text.
 */
package doc.model

import app.hash.LayoutIdentity

data class SpoilerWidgetModel(
    override val identity: LayoutIdentity,
    val content: InlineModel,
    val alternateText: String
) : InlineWidget
