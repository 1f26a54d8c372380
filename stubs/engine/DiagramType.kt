// Stand-in for the diagram renderer, which is not rebuilt: only the names the library calls.
package engine

/** Diagram languages the renderer knows. */
enum class DiagramType {
    Mermaid,
    PlantUml,
    Graphviz,
}
