/*
 * Sealed type for definition list items; terms and descriptions implement it, and neither of them
 * is a BlockModel.
 */
package doc.model

sealed interface DefinitionBlockModel
