package markdown.renderer

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import directive.SourceMap

/**
 * Reading without a provider yields SourceMap.Default instead of throwing.
 */
val navigationControllerLocal: ProvidableCompositionLocal<SourceMap> =
    compositionLocalOf(defaultFactory = ::createNavigationController)

private fun createNavigationController(): SourceMap {
    return SourceMap.Empty
}
