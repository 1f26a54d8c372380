package directive

import androidx.compose.runtime.Composable

/** Directive renderers by directive name. */
open class DirectiveRegistry(
    private val renderers: Map<String, @Composable (ComposableComponent) -> Unit> = emptyMap(),
) {
    /** The renderer registered for [name], or null when the directive falls back. */
    open fun lookup(name: String): (@Composable (ComposableComponent) -> Unit)? = renderers[name]

    /** Input transformers to run over raw Markdown before parsing, in order. */
    open fun transformers(): List<DirectiveInputTransformer> = emptyList()

    companion object {
        private val DEFAULT = DirectiveRegistry()

        /** The shared registry with nothing registered. */
        fun default(): DirectiveRegistry = DEFAULT
    }
}
