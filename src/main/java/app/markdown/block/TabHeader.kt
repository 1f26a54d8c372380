/*
 * Pairs a tab title with an id; equality compares both fields.
 */
package app.markdown.block

data class TabHeader(val stableId: Long, val title: String)
