package markdown.renderer

import db.DefaultFlavour
import db.MarkdownFlavour

/**
 * Every field has a default, so callers pass only what they change.
 */
data class MarkdownConfig(
    val flavour: MarkdownFlavour = DefaultFlavour,
    val customEmojiMap: Map<String, String> = emptyMap(),
    val enableAsciiEmoticons: Boolean = false,
    /**
     * Enables markdown linting.
     */
    val enableLinting: Boolean = false,
    /**
     * Enables automatic numbering of headings.
     */
    val enableHeadingNumbering: Boolean = false,
    /**
     * Threshold for coalescing append updates. The default is 0; [COMPACT] uses 16.
     */
    val appendCoalesceThreshold: Int = 0,
) {
    companion object {
        /**
         * COMPACT differs from DEFAULT only in appendCoalesceThreshold, which is 16.
         */
        val DEFAULT = MarkdownConfig()

        val COMPACT = MarkdownConfig(
            appendCoalesceThreshold = 16,
        )
    }
}
