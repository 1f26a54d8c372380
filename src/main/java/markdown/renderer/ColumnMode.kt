package markdown.renderer

/** Column rendering mode used by renderer components. */
enum class ColumnMode {
    /**
     * The controller starts in StaticColumn until the caller sets a mode.
     */
    StaticColumn,
    LazyColumn,
}

fun toColumnMode(lazyColumnEnabled: Boolean): ColumnMode {
    return if (lazyColumnEnabled) ColumnMode.LazyColumn else ColumnMode.StaticColumn
}
