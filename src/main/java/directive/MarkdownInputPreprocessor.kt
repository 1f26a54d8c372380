package directive

/** Markdown after the input transformers ran, with the [sourceMap] back to the raw text. */
data class PipelineResult(
    val markdown: String,
    val sourceMap: SourceMap = SourceMap.Empty,
)

/**
 * Runs the input transformers of [registry]'s plugins, in plugin order, over raw Markdown. Equal for
 * the same registry, so a default argument built on each call keeps remembered state.
 */
data class MarkdownInputPreprocessor(private val registry: DirectiveRegistry) {
    private val transformers = registry.transformers()

    /** False when any transformer declares streaming unsupported. */
    fun supportsStreaming(): Boolean = transformers.all { it.supportsStreaming }

    fun hasProcessors(): Boolean = transformers.isNotEmpty()

    fun process(text: String): PipelineResult =
        PipelineResult(transformers.fold(text) { acc, t -> t.transform(acc) }, SourceMap(text))
}
