/*
 * Pairs a block role with its text alignment and an optional heading level.
 */
package app.diagram.render

import doc.model.TextAlignment

internal data class SafeBlockHtmlAction(
    val role: BlockRole,
    val alignment: TextAlignment,
    val headingLevel: Int? = null,
)
