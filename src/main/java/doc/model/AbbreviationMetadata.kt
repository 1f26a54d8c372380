/*
 * Value type pairing an abbreviation with its full text; equality compares both strings.
 */
package doc.model

data class AbbreviationMetadata(val abbreviation: String, val fullText: String)
