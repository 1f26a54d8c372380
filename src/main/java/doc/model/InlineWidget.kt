/*
 * Sealed subset of widget nodes used inline; direct implementers must share this package and
 * module.
 */
package doc.model

sealed interface InlineWidget : WidgetNode
