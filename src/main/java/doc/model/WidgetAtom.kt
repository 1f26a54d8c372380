/*
 * Inline atom that embeds an InlineWidget and keeps an identity separate from the widget's own.
 */
package doc.model

import app.hash.LayoutIdentity

data class WidgetAtom(
    val identity: LayoutIdentity,
    val widget: InlineWidget
) : InlineAtom
