/*
 * Wraps a directive's name and attributes into component objects: one pairs a spec with optional
 * composable content, the other carries raw source text inside its spec.
 */
package factory

import androidx.compose.runtime.Composable
import directive.ComposableComponent
import directive.ComposableSpec
import directive.SourceComponent
import directive.SourceSpec

/**
 * Builds the components that directive plugins receive.
 */
object MarkdownComponents {
    /**
     * hasContent is derived from content, so a null content always yields hasContent false and the
     * two cannot disagree.
     */
    fun createComposable(
        name: String,
        attributes: Map<String, String>,
        content: (@Composable () -> Unit)?,
    ): ComposableComponent =
        ComposableComponent(
            spec = ComposableSpec(
                name = name,
                attributes = attributes,
                hasContent = content != null,
            ),
            content = content,
        )

    /**
     * The source text is stored in the spec itself, and the component holds nothing besides that
     * spec.
     */
    fun createSource(
        name: String,
        attributes: Map<String, String>,
        source: String,
    ): SourceComponent =
        SourceComponent(
            spec = SourceSpec(
                name = name,
                attributes = attributes,
                source = source,
            ),
        )
}
