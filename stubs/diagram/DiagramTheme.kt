// Stand-in for the diagram renderer, which is not rebuilt: only the names the library calls.
package diagram

/** Colours of a diagram, as ARGB values. */
data class DiagramPalette(
    val background: Long,
    val foreground: Long,
    val border: Long,
)

data class DiagramTheme(val palette: DiagramPalette) {
    companion object {
        fun defaultTheme(): DiagramTheme = DiagramTheme(DiagramPalette(0xFFF6F8FA, 0xFF1F2328, 0xFFD0D7DE))

        /** The palette MarkdownTheme.light() uses (that theme is the dark-coloured one). */
        fun light(): DiagramTheme = DiagramTheme(DiagramPalette(0xFF161B22, 0xFFE6EDF3, 0xFF3D444D))
    }
}
