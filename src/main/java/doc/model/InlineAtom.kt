/*
 * Sealed marker for inline content elements; direct implementers must share this package and
 * module.
 */
package doc.model

sealed interface InlineAtom
