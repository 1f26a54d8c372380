/*
 * Three drag phases; SelectionState starts at None, and reset returns it there.
 */
package app.selection

internal enum class DragPhase {
    None,
    Start,
    End,
}
