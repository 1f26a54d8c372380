/*
 * Exposes laid-out blocks by index, with per-block keys and document metadata.
 */
package app.layout

import app.layout2.DocumentMetadata
import app.layout2.LayoutBlock

/**
 * Indexed access to laid-out markdown blocks.
 */
interface BlockSource {
    fun getMetadata(): DocumentMetadata
    fun blockKey(index: Int): Long
    fun block(index: Int): LayoutBlock
    fun blockCount(): Int
    fun prefetch(index: Int) {
        // Out-of-range indices are silently ignored.
        if (index in 0 until blockCount()) block(index)
    }
}
