package directive

/** Links preprocessed Markdown back to the [original] text the input transformers were given. */
data class SourceMap(val original: String) {
    companion object {
        val Empty = SourceMap("")
    }
}
