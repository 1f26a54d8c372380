/*
 * Enumerates six block roles, from generic containers to thematic breaks.
 */
package app.diagram.render

internal enum class BlockRole {
    CONTAINER,
    PARAGRAPH,
    HEADING,
    BLOCK_QUOTE,
    CODE_BLOCK,
    THEMATIC_BREAK,
}
