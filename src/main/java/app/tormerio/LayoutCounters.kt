/*
 * Plain mutable tallies that LayoutFactory increments as it serves and builds nodes and blocks;
 * nothing here resets or synchronises them.
 */
package app.tormerio

class LayoutCounters {
    var nodeCount: Long = 0L

    var blockCount: Long = 0L

    var mathBuildRequestCount: Long = 0L

    var runCount: Long = 0L

    var measureCount: Long = 0L
}
