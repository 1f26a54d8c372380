/*
 * Keeps per-id diagram scales and render states in Compose snapshot maps, so composables that read
 * them recompose when they change. A stored scale only ever grows. A pending block that has once
 * resolved to Diagram keeps that state until clearStates empties the map. The companion helper
 * turns an HTML paragraph alignment into a TextStyle alignment.
 */
package markdown.renderer

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import doc.model.TextAlignment

internal class DiagramStateCache {
    private val scales = mutableStateMapOf<Long, Float>()
    private val renderStates = mutableStateMapOf<Long, RenderState>()

    fun getScale(id: Long): Float? = scales[id]

    /**
     * With preserveScale false the result is 0 even when a scale is stored for the id.
     */
    fun scaleOrZero(id: Long, preserveScale: Boolean): Float {
        return if (preserveScale) {
            scales[id] ?: 0f
        } else {
            0f
        }
    }

    /**
     * Keeps the largest scale seen. For example, a stored 1.5 and a new 1.2 leave 1.5. A missing
     * id counts as 0, so any positive first scale is stored.
     */
    fun updateScale(id: Long, scale: Float) {
        val current = scales[id] ?: 0f
        if (scale > current) {
            scales[id] = scale
        }
    }

    fun resolveState(
        id: Long,
        diagramComplete: Boolean,
        preserveFallback: Boolean,
        isPendingBlock: Boolean,
    ): RenderState {
        // Without preserveFallback the cache is neither read nor written. A pending block gives
        // Pending and any other block gives Fallback, whatever diagramComplete says.
        if (!preserveFallback) {
            return if (isPendingBlock) {
                RenderState.Pending
            } else {
                RenderState.Fallback
            }
        }

        // Finished blocks are judged only on completeness and are never cached.
        if (!isPendingBlock) {
            return if (diagramComplete) {
                RenderState.Diagram
            } else {
                RenderState.Fallback
            }
        }

        // Once a pending block has been shown as a diagram, it stays a diagram.
        val cached = renderStates[id]
        if (cached == RenderState.Diagram) {
            return RenderState.Diagram
        }

        // A complete pending block is recorded as Diagram so it stays one on later calls. An
        // incomplete one gets the cached state, or Pending if none is stored.
        return if (diagramComplete) {
            renderStates[id] = RenderState.Diagram
            RenderState.Diagram
        } else {
            cached ?: RenderState.Pending
        }
    }

    fun clearStates() {
        renderStates.clear()
    }

    companion object {
        /** [style] with an HTML paragraph's alignment; INHERIT keeps the style's own. */
        fun alignedStyle(style: TextStyle, alignment: TextAlignment): TextStyle = when (alignment) {
            TextAlignment.INHERIT -> style
            TextAlignment.LEFT -> style.copy(textAlign = TextAlign.Left)
            TextAlignment.START -> style.copy(textAlign = TextAlign.Start)
            TextAlignment.CENTER -> style.copy(textAlign = TextAlign.Center)
            TextAlignment.RIGHT -> style.copy(textAlign = TextAlign.Right)
            TextAlignment.END -> style.copy(textAlign = TextAlign.End)
        }
    }
}
