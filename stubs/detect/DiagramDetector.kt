// Stand-in for the diagram renderer's detector, which is not rebuilt: it only checks that the
// source has a known opening (and closing) for its language.
package detect

/** [result] is true when the source looks like a complete diagram of its language. */
data class DiagramDetection(val result: Boolean)

object DiagramDetector {
    private val mermaidStarts = listOf(
        "graph", "flowchart", "sequenceDiagram", "classDiagram", "stateDiagram", "erDiagram",
        "gantt", "pie", "journey", "gitGraph", "mindmap", "timeline",
    )

    fun detect(code: String, language: String): DiagramDetection {
        val text = code.trim()
        val first = text.lineSequence().firstOrNull().orEmpty().trim()
        val complete = when (language.lowercase()) {
            "mermaid" -> mermaidStarts.any { first == it || first.startsWith("$it ") || first.startsWith("$it-") }
            "plantuml", "puml" -> text.startsWith("@startuml") && text.endsWith("@enduml")
            "graphviz", "dot" -> Regex("""^(strict\s+)?(di)?graph\b[^{]*\{""").containsMatchIn(text) && text.endsWith("}")
            else -> false
        }
        return DiagramDetection(complete)
    }
}
