/*
 * Immutable record of streamed text, parsed document and prior streaming state.
 */
package markdown.renderer

internal data class StreamingDocumentState<T>(
    val streamedMarkdown: String = "",
    val document: T? = null,
    val wasStreaming: Boolean = false,
    val lastNonStreamingMarkdown: String? = null,
)
