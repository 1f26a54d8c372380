package app.selection

import androidx.compose.runtime.DisposableEffectResult

/**
 * Unregisters a block from the selection controller when it leaves the composition.
 */
internal class SelectionDisposable(
  private val controller: SelectionController,
  private val stableId: Long,
) : DisposableEffectResult {
  /**
   * Removes the span before releasing the cached coordinates for the same id.
   */
  override fun dispose() {
    controller.removeSpan(stableId)
    controller.layoutCache.remove(stableId)
  }
}
