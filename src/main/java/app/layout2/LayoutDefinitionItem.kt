/*
 * Sealed marker for the items a laid-out definition list holds.
 */
package app.layout2

internal sealed interface LayoutDefinitionItem
