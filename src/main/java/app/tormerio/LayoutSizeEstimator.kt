package app.tormerio

/**
 * Layout size estimation.
 *
 * Rough byte estimates of inline flow layouts, used to bound the layout cache.
 */
internal object LayoutSizeEstimator {

    fun estimateTormeRioLayoutBytes(layout: TormeRioLayout): Long {
        return computeLayoutBytes(layout)
    }

    private fun computeLayoutBytes(layout: TormeRioLayout): Long {
        var bytes = 0L
        // Fixed estimates: 64 per layout, 96 per line, and 64 plus 2 bytes per character for each
        // item. One line holding a 10-character text item gives 64 + 96 + 84 = 244.
        bytes += 64L
        layout.lines.forEach { line ->
            bytes += 96L
            line.items.forEach { item ->
                bytes += when (item) {
                    is FlowItem.Text -> 64L + item.text.length.toLong() * 2L
                    is FlowItem.Placeholder -> 64L + item.alternateText.length.toLong() * 2L
                }
            }
        }
        return bytes
    }
}
