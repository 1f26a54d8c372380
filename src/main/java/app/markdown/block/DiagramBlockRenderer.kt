package app.markdown.block

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import app.diagram.DiagramFallback
import detect.DiagramDetector
import diagram.DiagramScaling
import diagram.RenderDiagram
import engine.DiagramType
import markdown.renderer.RenderState as DiagramRenderState
import markdown.renderer.LocalDiagramCache
import markdown.renderer.LocalIsStreaming
import markdown.renderer.LocalMarkdownTheme
import doc.model.DiagramBlockWidgetModel

/**
 * Renders a diagram code block (Mermaid, PlantUML, Graphviz) inside a themed wrapper.
 *
 * Detects the diagram in the fenced code and either draws it, shows the source
 * as a plain code block, or keeps an empty placeholder while nothing is there yet.
 *
 * @param model The diagram block to render
 * @param modifier Modifier to apply to the wrapper
 */
@Composable
fun RenderDiagramBlockWidgetModel(
    model: DiagramBlockWidgetModel,
    modifier: Modifier = Modifier
) {
    val theme = LocalMarkdownTheme.current
    val isStreaming = LocalIsStreaming.current
    val diagramCache = LocalDiagramCache.current
    val density = LocalDensity.current
    val backgroundColor = Color(theme.diagramTheme.palette.background)

    // Extract diagram code and type
    val diagramCode: String = model.code.trimEnd('\n')
    val diagramType: String = model.diagramType.lowercase()
    // Trailing newlines are trimmed first, so streamed chunks that only add newlines keep the same
    // key and skip re-detection.
    val detection = remember(diagramCode, diagramType) {
        DiagramDetector.detect(diagramCode, diagramType)
    }
    // Only the first character is upper-cased: "mermaid" becomes "Mermaid", while "PlantUML" stays
    // as it is.
    val diagramLabel: String = remember(model.diagramType) {
        model.diagramType.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }

    // The same key addresses both the render state and the stored height in the cache.
    val cacheKey = model.hostKey

    // The state depends on the detection result, whether any non-blank code exists yet, and
    // whether the content is still streaming.
    val renderState = diagramCache.resolveState(
        cacheKey,
        detection.result,
        diagramCode.isNotBlank(),
        isStreaming
    )

    // Height measured by the last render, used as the minimum height of the diagram
    val storedHeight = diagramCache.scaleOrZero(cacheKey, isStreaming)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(theme.codeBlockCornerRadius))
            .background(backgroundColor)
            .padding(theme.codeBlockPadding)
    ) {
        when (renderState) {
            DiagramRenderState.Diagram -> {
                val diagramModifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = with(density) { storedHeight.toDp() })
                // Store the measured height so the next render can reserve it
                val onSizeChanged = remember(diagramCache, cacheKey) {
                    { size: IntSize -> diagramCache.updateScale(cacheKey, size.height.toFloat()) }
                }
                // onSizeChanged comes after heightIn, so the reported height is never below
                // storedHeight and this path never shrinks the stored value.
                RenderDiagram(
                    diagramCode,
                    theme.diagramTheme,
                    diagramModifier.onSizeChanged(onSizeChanged),
                    false,
                    DiagramScaling.FitWidth,
                    toDiagramType(diagramType),
                    cacheKey
                )
            }

            DiagramRenderState.Pending -> {
                // Blank code keeps an empty spacer rather than an empty code block.
                if (diagramCode.isBlank()) {
                    Spacer(Modifier.fillMaxWidth())
                } else {
                    DiagramFallback(diagramCode, diagramLabel, Modifier.fillMaxWidth(), false)
                }
            }

            DiagramRenderState.Fallback -> {
                DiagramFallback(diagramCode, diagramLabel, Modifier.fillMaxWidth(), false)
            }
        }
    }
}

/**
 * Aliases map to the same type, so "puml" gives PlantUml and "dot" gives Graphviz. Any other
 * language yields null.
 */
private fun toDiagramType(diagramType: String): DiagramType? {
    return when (diagramType.lowercase()) {
        "mermaid" -> DiagramType.Mermaid
        "plantuml", "puml" -> DiagramType.PlantUml
        "graphviz", "dot" -> DiagramType.Graphviz
        else -> null
    }
}
