package markdown.renderer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ast.DocumentNode as Document
import directive.DirectiveRegistry
import directive.MarkdownInputPreprocessor
import directive.PipelineResult
import parser.StreamingParser

/**
 * Stateful helper for creating and managing a [StreamingParser].
 *
 * This helper handles the lifecycle of the streaming parser and simplifies the state management
 * for streaming vs non-streaming modes.
 */
@Composable
fun rememberStreamingDocument(
    markdown: String,
    isStreaming: Boolean,
    config: MarkdownConfig = MarkdownConfig.DEFAULT,
    runtimePipeline: MarkdownInputPreprocessor =
        MarkdownInputPreprocessor(DirectiveRegistry.default()),
): StreamingMarkdownSnapshot? {
    // A config change builds a new parser, which also resets the state below because the state is
    // keyed on the parser.
    val parser = remember(config) { parserFor(config) }
    val state =
        remember(parser, runtimePipeline) { mutableStateOf(StreamingMarkdownState()) }
    // Keyed on the pipeline so a replaced pipeline gets its own lock and never waits on the old
    // one.
    val pipelinedParseMutex = remember(runtimePipeline) { Mutex() }

    LaunchedEffect(markdown, isStreaming, parser, runtimePipeline) {
        // Run the pipeline off the main thread, one run at a time per pipeline.
        val pipelineResult =
            if (runtimePipeline.hasProcessors()) {
                withContext(Dispatchers.Default) {
                    pipelinedParseMutex.withLock { runtimePipeline.process(markdown) }
                }
            } else {
                PipelineResult(markdown)
            }

        // Full parses build a fresh parser from the config, so they never touch the incremental
        // state of the streaming parser.
        state.value =
            StreamingMarkdownState(
                documentState =
                    processStreamingChunk(
                        markdown = pipelineResult.markdown,
                        isStreaming = isStreaming,
                        state = state.value.documentState,
                        beginStream = parser::beginStream,
                        append = parser::append,
                        endStream = parser::endStream,
                        parse = { text ->
                            withContext(Dispatchers.Default) { parserFor(config).parse(text) }
                        },
                    ),
                sourceMap = pipelineResult.sourceMap,
            )
    }

    val documentState = state.value.documentState
    // Stays null until the first non-empty append or full parse has produced a document.
    return documentState.document?.let {
        StreamingMarkdownSnapshot(document = it, sourceMap = state.value.sourceMap)
    }
}

private fun parserFor(config: MarkdownConfig): StreamingParser {
    return StreamingParser(
        flavour = config.flavour,
        customEmojis = config.customEmojiMap,
        enableAsciiEmoticons = config.enableAsciiEmoticons,
        enableLinting = config.enableLinting,
        appendCoalesceThreshold = config.appendCoalesceThreshold,
    )
}

/**
 * Processes a chunk of markdown text in a streaming context.
 *
 * This logic handles three scenarios:
 * 1. Streaming: Incrementally appending text to the parser.
 * 2. Transition Out of Streaming: Flushing the stream, or performing a full parse if the text
 *    no longer extends the streamed text.
 * 3. Static: Performing a full parse if the text has changed since the last static render.
 *
 * @param markdown The current markdown content to display.
 * @param isStreaming Indicates if the text is currently being streamed.
 * @param state The current state holding the streamed text and document.
 * @param beginStream Initializes the stream in the parser.
 * @param append Appends new text to the active stream.
 * @param endStream Closes the stream in the parser.
 * @param parse Performs a full (re-)parse of the provided text.
 * @return The updated [StreamingDocumentState].
 */
internal suspend fun processStreamingChunk(
    markdown: String,
    isStreaming: Boolean,
    state: StreamingDocumentState<Document>,
    beginStream: () -> Unit,
    append: (String) -> Document,
    endStream: () -> Document,
    parse: suspend (String) -> Document,
): StreamingDocumentState<Document> {
    var current = state

    when {
        isStreaming -> {
            // The first streaming chunk starts a new stream and drops any document left from a
            // static render.
            if (!current.wasStreaming) {
                beginStream()
                current =
                    current.copy(streamedMarkdown = "", document = null, wasStreaming = true)
            }

            // If the text no longer extends what was streamed, the stream restarts. For example,
            // after streaming "Hello", the text "Help" begins a new stream and appends "Help"
            // whole.
            if (!markdown.startsWith(current.streamedMarkdown)) {
                beginStream()
                current =
                    current.copy(streamedMarkdown = "", document = null, wasStreaming = true)
            }

            // For example, with "Hel" already streamed and "Hello" current, the delta is "lo".
            val delta = markdown.substring(current.streamedMarkdown.length)
            // An empty delta keeps the previous document and skips the append.
            if (delta.isNotEmpty()) {
                current = current.copy(document = append(delta))
            }

            return current.copy(streamedMarkdown = markdown, wasStreaming = true)
        }

        current.wasStreaming -> {
            // Diverged text is parsed from scratch, and endStream is not called on this path.
            if (!markdown.startsWith(current.streamedMarkdown)) {
                val next = parse(markdown)
                return current.copy(
                    streamedMarkdown = "",
                    document = next,
                    wasStreaming = false,
                    lastNonStreamingMarkdown = markdown,
                )
            }
            // The unseen tail is appended before endStream so the final document covers the whole
            // text.
            val delta = markdown.substring(current.streamedMarkdown.length)
            if (delta.isNotEmpty()) {
                current = current.copy(document = append(delta))
            }
            return current.copy(
                streamedMarkdown = "",
                document = endStream(),
                wasStreaming = false,
                lastNonStreamingMarkdown = markdown,
            )
        }

        // A static render reparses only when the text differs from the last static render;
        // otherwise the existing document is reused.
        markdown != current.lastNonStreamingMarkdown -> {
            val next = parse(markdown)
            return current.copy(
                streamedMarkdown = "",
                document = next,
                wasStreaming = false,
                lastNonStreamingMarkdown = markdown,
            )
        }

        else -> return current.copy(wasStreaming = false)
    }
}
