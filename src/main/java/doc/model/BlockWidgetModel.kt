/*
 * Sealed type for widgets attached to blocks; implementations must share this module and package,
 * so a `when` over it can be exhaustive.
 */
package doc.model

sealed interface BlockWidgetModel : WidgetNode
