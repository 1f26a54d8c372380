/*
 * Flattens a list of document blocks into a SelectionIndex of plain-text entries, in depth-first
 * document order. buildSelection visits each top-level block and decides whether to rebuild it. If
 * the block's contentRevision matches the previous build, its cached raw entries are reused.
 * Otherwise collectEntries recurses through container children and emits one raw entry per
 * text-bearing leaf. The raw entries are then numbered into SelectionBlockEntry values. The cache
 * and the reuse counts are replaced on every build, so only blocks in the latest list stay cached.
 */
package app.selection

import doc.model.AdmonitionBlockModel
import doc.model.BibliographyDefinitionBlockModel
import doc.model.BlockModel
import doc.model.BlockQuoteBlockModel
import doc.model.ColumnsLayoutBlockModel
import doc.model.CodeBlockModel
import doc.model.CustomContainerBlockModel
import doc.model.DefinitionDescriptionBlockModel
import doc.model.DefinitionListBlockModel
import doc.model.DefinitionTermBlockModel
import doc.model.DiagramBlockModel
import doc.model.DirectiveBlockModel
import doc.model.FallbackContainerBlockModel
import doc.model.FallbackLeafBlockModel
import doc.model.FigureBlockModel
import doc.model.FootnoteDefinitionBlockModel
import doc.model.HeadingBlockModel
import doc.model.HtmlBlockModel
import doc.model.HtmlContainerBlockModel
import doc.model.HtmlParagraphBlockModel
import doc.model.ListBlockModel
import doc.model.MathBlockModel
import doc.model.PageBreakBlockModel
import doc.model.ParagraphBlockModel
import doc.model.TableBlockModel
import doc.model.TabBlockModel
import doc.model.TocBlockModel
import doc.model.TocEntryBlockModel
import doc.model.ThematicBreakBlockModel

internal class SelectionTextBuilder {
    companion object {
        /**
         * Empty texts are dropped, so a block with no plain text never takes an order slot in the
         * index.
         */
        private fun addEntry(out: ArrayList<RawEntry>, stableId: Long, text: String) {
            if (text.isNotEmpty()) {
                out += RawEntry(stableId, text)
            }
        }
        /**
         * Appends depth-first in document order. Leaf blocks add at most one entry keyed by their
         * own stableId, containers recurse into their children, and the three break and
         * fallback-leaf kinds add nothing.
         */
        private fun collectEntries(out: ArrayList<RawEntry>, block: BlockModel) {
            when (block) {
                is ParagraphBlockModel ->
                    addEntry(out, block.identity.stableId, block.inline.extractPlainText())
                is HtmlParagraphBlockModel ->
                    addEntry(out, block.identity.stableId, block.inline.extractPlainText())
                is HeadingBlockModel -> {
                    // A non-blank numbering is prepended with a single space. For example,
                    // numbering "2.1" and text "Intro" gives "2.1 Intro"; null or blank numbering
                    // leaves just the text.
                    val prefix = block.numbering
                    val text =
                        buildString {
                            if (!prefix.isNullOrBlank()) {
                                append(prefix)
                                append(' ')
                            }
                            append(block.inline.extractPlainText())
                        }
                    addEntry(out, block.identity.stableId, text)
                }
                is CodeBlockModel ->
                    addEntry(out, block.identity.stableId, block.code)
                is MathBlockModel ->
                    addEntry(out, block.identity.stableId, block.latex)
                is DiagramBlockModel ->
                    addEntry(out, block.identity.stableId, block.code)
                is HtmlBlockModel ->
                    addEntry(out, block.identity.stableId, block.html)
                is TableBlockModel ->
                    addEntry(out, block.identity.stableId, block.toPlainText())
                is BlockQuoteBlockModel ->
                    block.children.forEach { collectEntries(out, it) }
                is AdmonitionBlockModel ->
                    block.children.forEach { collectEntries(out, it) }
                is CustomContainerBlockModel ->
                    block.children.forEach { collectEntries(out, it) }
                is DirectiveBlockModel ->
                    block.children.forEach { collectEntries(out, it) }
                is HtmlContainerBlockModel ->
                    block.children.forEach { collectEntries(out, it) }
                is FallbackContainerBlockModel ->
                    block.children.forEach { collectEntries(out, it) }
                is ListBlockModel ->
                    block.items.forEach { item -> item.children.forEach { child -> collectEntries(out, child) } }
                is ColumnsLayoutBlockModel ->
                    block.columns.forEach { column -> column.children.forEach { child -> collectEntries(out, child) } }
                is TabBlockModel ->
                    block.items.forEach { item -> item.children.forEach { child -> collectEntries(out, child) } }
                is FootnoteDefinitionBlockModel ->
                    block.children.forEach { collectEntries(out, it) }
                is DefinitionListBlockModel ->
                    block.items.forEach { item ->
                        when (item) {
                            is DefinitionTermBlockModel -> addEntry(out, item.identity.stableId, item.inline.extractPlainText())
                            is DefinitionDescriptionBlockModel -> item.children.forEach { child -> collectEntries(out, child) }
                        }
                    }
                is BibliographyDefinitionBlockModel -> {
                    // Always starts with the "References" header, so this text is never empty and
                    // always yields an entry. For example, one entry with key "a" and content "X"
                    // gives "References\n[a] X".
                    val text =
                        buildString {
                            append("References")
                            block.entries.forEach { entry ->
                                append('\n')
                                append('[')
                                append(entry.key)
                                append("] ")
                                append(entry.content)
                            }
                        }
                    addEntry(out, block.identity.stableId, text)
                }
                is FigureBlockModel ->
                    addEntry(out, block.identity.stableId, block.caption)
                is TocBlockModel -> {
                    // Entries are joined with newlines, one bullet line each. An empty entry list
                    // yields "", which addEntry then skips.
                    val text =
                        block.entries.joinToString(separator = "\n") { entry -> formatBullet(entry) }
                    addEntry(out, block.identity.stableId, text)
                }
                is PageBreakBlockModel -> Unit
                is ThematicBreakBlockModel -> Unit
                is FallbackLeafBlockModel -> Unit
            }
        }
        /**
         * Produces U+2022, a space, then the entry text, e.g. "• Intro".
         */
        private fun formatBullet(entry: TocEntryBlockModel): String {
            return buildString {
                append('\u2022')
                append(' ')
                append(entry.text)
            }
        }
    }
    /**
     * Maps each top-level block id to the revision and raw entries built for it in the last
     * buildSelection call.
     */
    private var fragmentsById: Map<Long, CachedFragment> = emptyMap()
    /**
     * Counts from the most recent build; recomputed plus reused equals that call's block count.
     */
    private var lastStats = SelectionIndexBuildMetrics()
    /** Reuses cached entries for blocks whose content revision is unchanged. */
    fun buildSelection(blocks: List<BlockModel>): SelectionIndex {
        // Only blocks present in this call go into the new cache, so fragments of removed blocks
        // are dropped once it replaces fragmentsById.
        val rebuilt = HashMap<Long, CachedFragment>(blocks.size)
        val entries = ArrayList<SelectionBlockEntry>()
        var recomputed = 0
        var reused = 0
        for (block in blocks) {
            val stableId = block.identity.stableId
            // Reuse is checked against the top-level block's contentRevision only; nested children
            // are not compared on their own.
            val cached = fragmentsById[stableId]
            val fragment =
                if (cached != null && cached.contentRevision == block.identity.contentRevision) {
                    reused++
                    cached
                } else {
                    recomputed++
                    CachedFragment(block.identity.contentRevision, collectBlocks(block))
                }
            // If two top-level blocks share a stableId, both contribute entries, but only the
            // later fragment stays cached.
            rebuilt[stableId] = fragment
            // order is entries.size before the append, giving a zero-based position across all
            // blocks. For example, a first block with two entries gets 0 and 1, and the next block
            // starts at 2.
            fragment.entries.forEach { entry ->
                val length = entry.text.length
                entries +=
                    SelectionBlockEntry(
                        stableId = entry.stableId,
                        order = entries.size,
                        totalChars = length,
                        text = entry.text,
                    )
            }
        }
        // The cache is swapped only after the whole loop finishes, so an exception during
        // collection leaves the previous cache in place.
        fragmentsById = rebuilt
        lastStats =
            SelectionIndexBuildMetrics(
                recomputed,
                reused,
            )
        return SelectionIndex(entries)
    }
    /**
     * Each block gets a fresh list, which the cache then holds as that block's fragment.
     */
    private fun collectBlocks(block: BlockModel): List<RawEntry> {
        val out = ArrayList<RawEntry>()
        collectEntries(out, block)
        return out
    }
    private data class CachedFragment(val contentRevision: Long, val entries: List<RawEntry>)
    /**
     * stableId may belong to a nested child rather than the top-level block that keys the cache.
     */
    private data class RawEntry(val stableId: Long, val text: String)
}
