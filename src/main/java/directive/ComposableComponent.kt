package directive

import androidx.compose.runtime.Composable

/**
 * What a directive plugin receives: the directive's name and attributes, and its body if any.
 */
data class ComposableSpec(
    val name: String,
    val attributes: Map<String, String>,
    val hasContent: Boolean,
)

data class ComposableComponent(
    val spec: ComposableSpec,
    val content: (@Composable () -> Unit)?,
)

/**
 * A directive kept as its raw source text.
 */
data class SourceSpec(
    val name: String,
    val attributes: Map<String, String>,
    val source: String,
)

data class SourceComponent(val spec: SourceSpec)
