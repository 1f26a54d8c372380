/*
 * Inline mark identified by kind, with an optional string payload that defaults to empty.
 */
package doc.model

data class SpanMark(val kind: String, val payload: Map<String, String> = emptyMap())
