/*
 * Inline text run with span marks; text without marks gets an empty list by default.
 */
package doc.model

import app.hash.LayoutIdentity

data class TextAtom(
    val identity: LayoutIdentity,
    val text: String,
    val marks: List<SpanMark> = emptyList()
) : InlineAtom
