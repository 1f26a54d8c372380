package markdown.renderer

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import directive.SourceMap

/**
 * Reading without a provider yields SourceMap.Empty instead of throwing.
 */
val LocalSourceMap: ProvidableCompositionLocal<SourceMap> =
    compositionLocalOf(defaultFactory = ::defaultSourceMap)

private fun defaultSourceMap(): SourceMap {
    return SourceMap.Empty
}
