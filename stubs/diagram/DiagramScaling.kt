// Stand-in for the diagram renderer, which is not rebuilt: only the names the library calls.
package diagram

/** How a diagram is fitted into its box. */
enum class DiagramScaling {
    FitWidth,
}
