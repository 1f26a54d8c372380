package app.markdown.compose

import app.layout.BlockSource
import kotlinx.coroutines.flow.FlowCollector

// Hands the index following each emitted non-null value to the block source.
internal class PrefetchCollector(
  private val blockSource: BlockSource,
) : FlowCollector<Int?> {
  override suspend fun emit(value: Int?) {
    // Null values are dropped, so they never trigger a prefetch.
    if (value != null) {
      // Value 4 prefetches index 5; Int.MAX_VALUE wraps to Int.MIN_VALUE.
      blockSource.prefetch(value + 1)
    }
  }
}
