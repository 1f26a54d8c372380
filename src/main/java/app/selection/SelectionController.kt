/*
 * Tracks a text selection across a list of blocks and turns pointer positions into block-relative
 * character anchors. setBlocks builds the SelectionIndex that orders blocks and bounds their
 * character counts, while putSpan and removeSpan register laid-out frames. A block only gets
 * geometry in `lines` once it has both an index entry and a frame. Pointer gestures go through
 * startSelection then extendSelection, and handle drags go through setSelectionMode then
 * moveSelectionHandle or moveSelectionTo; both end with dismissSelection or cancelSelection and
 * then endSelectionGesture. Highlight rectangles, handle positions and bounds are derived from the
 * current SelectionState range plus cached per-run text layouts, and points travel as packed Long
 * offsets.
 */
package app.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import app.tormerio.PlacedRun
import app.tormerio.resolveTextStyle
import app.layout2.LayoutBlock
import app.layout2.LayoutInlineBlockModel
import app.layout2.TextRun
import doc.model.BlockModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** Selection controller. */
internal class SelectionController(
    private val scope: CoroutineScope,
    private val textMeasurer: TextMeasurer,
) {

    /**
     * Shared observable state: the current range, whether a handle drag is active, which handle is
     * dragged, and the toolbar request counter.
     */
    val selectionState = SelectionState()
    /**
     * Supplies per-block snapshots and coordinates, plus the container layout used to map touch
     * and handle positions.
     */
    val layoutCache = LayoutCache()

    /**
     * The index stays empty until setBlocks supplies blocks, so every lookup misses until then.
     */
    private var selectionIndex: SelectionIndex = SelectionIndex(emptyList())

    /**
     * Converts block models into the SelectionIndex that setBlocks installs.
     */
    private val textBuilder = SelectionTextBuilder()
    /**
     * Latest layout frame per block stable id, replaced on each putSpan.
     */
    private val spans = mutableMapOf<Long, LayoutBlock>()
    /**
     * Per-block run geometry, rebuilt from a frame plus its index entry; missing whenever either
     * of the two is missing.
     */
    private val lines = mutableMapOf<Long, SelectionBlockGeometry>()
    /**
     * Per-block cache of run text layouts keyed by keyOf, filled by updateCharPositions or lazily
     * by getSegmentPositions.
     */
    private val charPositions = mutableMapOf<Long, MutableMap<VisibleTextLayoutKey, VisibleRunTextLayout>>()

    /**
     * Backed by snapshot state so composables reading the dragged handle's position recompose when
     * it moves.
     */
    private val currentPositionState: MutableState<SelectionAnchor?> = mutableStateOf(null)

    // Position of the handle being dragged, kept in snapshot state.
    private var currentPosition: SelectionAnchor?
        get() = currentPositionState.value
        set(value) {
            currentPositionState.value = value
        }

    /**
     * Stays null until setClipboard, and copySelectedText does nothing while it is null.
     */
    private var clipboard: Clipboard? = null

    /**
     * Fixed end for startSelection/extendSelection; selectAll moves it to the document start.
     */
    private var anchorPosition: SelectionAnchor? = null

    /**
     * The end that stays put during a handle drag, with the dragged end in currentPosition.
     */
    private var pendingPosition: SelectionAnchor? = null

    /**
     * Set when a dismissed drag leaves selected text, so the next endSelectionGesture keeps the
     * selection instead of resetting it.
     */
    private var collapsePending = false

    /**
     * Incremented on every fresh run measurement in getSegmentPositions.
     */
    private var version = 0L

    val hasSelection: Boolean get() = selectionState.hasHit

    fun setClipboard(clipboard: Clipboard) {
        this.clipboard = clipboard
    }

    fun setBlocks(blocks: List<BlockModel>) {
        // Rebuilds the index, all block geometry and the clamped current range in one step.
        applyLayout(textBuilder.buildSelection(blocks))
    }

    fun putSpan(frame: LayoutBlock) {
        val id = frame.identity.stableId
        val prev = spans.put(id, frame)
        // A changed content or layout revision discards that block's cached run layouts; equal
        // revisions keep them, since keys ignore the layout revision.
        if (prev != null &&
            (prev.identity.contentRevision != frame.identity.contentRevision ||
                    prev.identity.layoutRevision != frame.identity.layoutRevision)) {
            charPositions.remove(id)
        }
        rebuildLine(id)
    }

    /**
     * Drops the frame, geometry and cached layouts together so no stale geometry survives for the
     * id.
     */
    fun removeSpan(id: Long) {
        spans.remove(id)
        lines.remove(id)
        charPositions.remove(id)
    }

    fun updateCharPositions(id: Long, items: List<PlacedRun>, layout: TextLayoutResult) {
        // Layouts for blocks without a registered frame are ignored.
        spans[id] ?: return
        val textRuns = items.filter { it.layoutRun is TextRun }
        val first = textRuns.firstOrNull() ?: return

        val blockText = buildString {
            for (item in textRuns) {
                append((item.layoutRun as TextRun).text.text)
            }
        }
        // The layout is cached only if its text equals the text runs joined in order; otherwise it
        // belongs to other content and is skipped.
        if (layout.layoutInput.text.text != blockText) return

        // Merges into any existing map for the block. Example: runs "ab" and "cd" at x 10 and 40
        // get textStart 0 and 2 and runX 0 and 30, all sharing one layout.
        val map = charPositions.getOrPut(id) { mutableMapOf() }
        var charStart = 0
        for (item in textRuns) {
            val run = item.layoutRun as TextRun
            map[keyOf(run)] = VisibleRunTextLayout(
                result = layout,
                textStart = charStart,
                runX = (item.x - first.x).toFloat(),
                runY = (item.y - first.y).toFloat(),
            )
            charStart += run.text.length
        }
    }

    /**
     * Existing range ends are clamped into the new index; if either end cannot be clamped, the
     * range is cleared.
     */
    private fun applyLayout(result: SelectionIndex) {
        selectionIndex = result
        lines.clear()
        for (id in spans.keys.toList()) {
            rebuildLine(id)
        }
        val hit = selectionState.hit ?: return
        val s = selectionIndex.clampPosition(hit.start)
        val e = selectionIndex.clampPosition(hit.end)
        selectionState.hit =
            if (s != null && e != null) selectionIndex.sortedRange(s, e) else null
    }

    /**
     * Needs both a frame and an index entry; otherwise the block keeps no geometry.
     */
    private fun rebuildLine(id: Long) {
        val frame = spans[id] ?: return
        val entry = selectionIndex.findEntry(id) ?: return
        lines[id] = buildRunSpans(frame, entry)
    }

    /**
     * Uses index order to decide membership. The start block selects from start.charInBlock, the
     * end block up to end.charInBlock, and blocks in between select 0..totalChars. Example: a
     * range from order 2 char 5 to order 4 char 3 gives block 3 its full length.
     */
    fun getSelectionSegments(blockId: Long): List<SelectionSegment> {
        val range = selectionState.hit ?: return emptyList()
        val entry = selectionIndex.findEntry(blockId) ?: return emptyList()
        val line = lines[blockId] ?: return emptyList()
        val total = entry.totalChars
        val order = entry.order
        val si = selectionIndex.findIndex(range.start.blockStableId) ?: return emptyList()
        if (order < si) return emptyList()
        val ei = selectionIndex.findIndex(range.end.blockStableId) ?: return emptyList()
        if (order > ei) return emptyList()
        val selS = if (blockId == range.start.blockStableId) range.start.charInBlock else 0
        val selE = if (blockId == range.end.blockStableId) range.end.charInBlock else total
        return selectionSegments(line, total, selS, selE)
    }


    /**
     * Rectangles are relative to the paragraph frame. Non-text or empty runs are highlighted
     * across their full width, and min/max keep each rectangle well formed whichever way the x
     * values are ordered.
     */
    fun getSelectionRects(blockId: Long): List<Rect> {
        val entry = selectionIndex.findEntry(blockId) ?: return emptyList()
        val line = lines[blockId] ?: return emptyList()
        val segs = getSelectionSegments(blockId)
        if (segs.isEmpty()) {
            // A block with no runs falls back to a single whole-block rectangle when it is inside
            // the range.
            return if (line.runs.isEmpty()) computeLineRects(entry, line) else emptyList()
        }
        val paragraph = line.block as? LayoutInlineBlockModel ?: return computeLineRects(entry, line)

        return buildList(segs.size) {
            for (seg in segs) {
                val run = seg.span.run
                val ox = run.frame.left - paragraph.frame.left
                val oy = run.frame.top - paragraph.frame.top
                val runStart = seg.start
                val runEnd = seg.end
                val localLeft: Float
                val localRight: Float
                val text = seg.span.text
                if (run !is TextRun || text.isEmpty()) {
                    localLeft = 0f
                    localRight = run.frame.width
                } else {
                    val layout = getSegmentPositions(line, seg.span) ?: continue
                    localLeft = layout.getXForIndex(runStart.coerceIn(0, text.length))
                    localRight = layout.getXForIndex(runEnd.coerceIn(0, text.length))
                }
                add(
                    Rect(
                        ox + minOf(localLeft, localRight),
                        oy,
                        ox + maxOf(localLeft, localRight),
                        oy + run.frame.height,
                    ),
                )
            }
        }
    }

    /**
     * Returns one rectangle covering the block when it lies in the range with a non-empty span,
     * sized from the layout snapshot if there is one, else from the frame.
     */
    private fun computeLineRects(entry: SelectionBlockEntry, line: SelectionBlockGeometry): List<Rect> {
        val range = selectionState.hit ?: return emptyList()
        val blockOrder = entry.order
        val si = selectionIndex.findIndex(range.start.blockStableId) ?: return emptyList()
        if (blockOrder < si) return emptyList()
        val ei = selectionIndex.findIndex(range.end.blockStableId) ?: return emptyList()
        if (blockOrder > ei) return emptyList()
        val total = entry.totalChars
        val selS = if (entry.stableId == range.start.blockStableId) range.start.charInBlock else 0
        val selE = if (entry.stableId == range.end.blockStableId) range.end.charInBlock else total
        if (selE <= selS) return emptyList()
        val selBlock = layoutCache.getSnapshot(entry.stableId)
        val size = selBlock?.size
        val width = if (size != null) sizeWidth(size) else line.block.frame.width
        val height = if (size != null) sizeHeight(size) else line.block.frame.height
        return listOf(Rect(0f, 0f, width, height))
    }

    /**
     * While a handle drag is active, the dragged phase reports the live position and the other
     * phase reports the fixed end; otherwise the range ends are returned as they are.
     */
    fun getSelectionBoundary(phase: DragPhase): SelectionAnchor? {
        if (phase == DragPhase.None) return null
        if (selectionState.active) {
            return if (phase == selectionState.dragPhase) currentPosition else pendingPosition
        }
        val hit = selectionState.hit ?: return null
        return when (phase) {
            DragPhase.Start -> hit.start
            DragPhase.End -> hit.end
            DragPhase.None -> null
        }
    }

    /**
     * Every lookup must succeed and the container must be attached. The handle sits at the bottom
     * of the run holding the boundary, or at a non-paragraph block's top-left (offset 0) or
     * bottom-right corner, and it is hidden when it falls outside the container size.
     */
    fun getHandlePosition(phase: DragPhase): SelectionHandlePosition? {
        val boundary = getSelectionBoundary(phase) ?: return null
        val entry = selectionIndex.findEntry(boundary.blockStableId) ?: return null
        val block = lines[boundary.blockStableId] ?: return null
        val cached = layoutCache.getSnapshot(boundary.blockStableId) ?: return null
        val blockSize = layoutCache.selectionState ?: return null
        val layout = layoutCache.getLayout(boundary.blockStableId) ?: return null
        val container = layoutCache.lastLayout ?: return null
        if (!container.isAttached) return null
        val paragraph = block.block as? LayoutInlineBlockModel
        val blockEdgePx = if (
            paragraph != null &&
            block.runs.isNotEmpty()
        ) {
            val seg = findSegmentForOffset(block, entry.totalChars, boundary.charInBlock, phase) ?: return null
            val run = seg.first.run
            val ox = run.frame.left - paragraph.frame.left
            val oy = run.frame.top - paragraph.frame.top
            val layout = getSegmentPositions(block, seg.first)
            val localX = layout?.getXForIndex(seg.second.coerceIn(0, seg.first.text.length))
                ?: if (seg.second <= 0) 0f else run.frame.width
            pack(ox + localX, oy + run.frame.height)
        } else {
            pack(
                if (boundary.charInBlock <= 0) 0f else sizeWidth(cached.size),
                if (boundary.charInBlock <= 0) 0f else sizeHeight(cached.size),
            )
        }
        // Maps block-local coordinates to window coordinates, then into the container's space.
        val handleInContainer = container.windowToLocal(layout.localToWindow(Offset(blockEdgePx))).packedValue
        val outside = offsetX(handleInContainer) < 0f || offsetX(handleInContainer) > sizeWidth(blockSize.size) ||
                offsetY(handleInContainer) < 0f || offsetY(handleInContainer) > sizeHeight(blockSize.size)
        if (outside) return null
        return SelectionHandlePosition(Offset(handleInContainer))
    }

    fun getSelectedText(): String {
        val hit = selectionState.hit ?: return ""
        // Missing ranges and null extraction both become an empty string.
        return SelectionTextExtractor.extractSelectedText(selectionIndex, hit) ?: ""
    }

    fun copySelectedText() {
        val text = getSelectedText()
        if (text.isEmpty()) return
        val clipboard = clipboard ?: return
        // UNDISPATCHED runs the coroutine in the caller's frame until its first suspension.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { clipboard.setClipEntry(createStringSelection(text)) }
    }

    /**
     * Union in window coordinates of every block's highlight rectangles. Both corners are
     * transformed because the mapping may reorder them, and the result is null when no rectangle
     * exists.
     */
    val selectionBounds: Rect?
        get() {
            selectionState.hit ?: return null
            var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
            var has = false
            for (entry in layoutCache.filterEntries(selectionIndex)) {
                lines[entry.stableId] ?: continue
                val layout = layoutCache.getLayout(entry.stableId) ?: continue
                for (rect in getSelectionRects(entry.stableId)) {
                    val tl = layout.localToWindow(Offset(pack(rect.left, rect.top))).packedValue
                    val br = layout.localToWindow(Offset(pack(rect.right, rect.bottom))).packedValue
                    minX = minOf(minX, offsetX(tl), offsetX(br)); minY = minOf(minY, offsetY(tl), offsetY(br))
                    maxX = maxOf(maxX, offsetX(tl), offsetX(br)); maxY = maxOf(maxY, offsetY(tl), offsetY(br))
                    has = true
                }
            }
            return if (!has) null else Rect(minX, minY, maxX, maxY)
        }

    /**
     * Picks the block whose vertical extent is nearest. Distance is 0 inside the block, so the
     * first block containing the point wins, and ties keep the earlier block because the
     * comparison is strict. Example: height 100 with local y 130 gives distance 30.
     */
    private fun findNearestPosition(windowPosition: Long): SelectionAnchor? {
        val blocks = layoutCache.filterEntries(selectionIndex)
        if (blocks.isEmpty()) return null
        var bestBlock: SelectionBlockEntry? = null
        var bestLocal: Long = Offset.Zero.packedValue
        var bestDist = Float.MAX_VALUE

        for (item in blocks) {
            lines[item.stableId] ?: continue
            val layout = layoutCache.getLayout(item.stableId) ?: continue
            val local = layout.windowToLocal(Offset(windowPosition)).packedValue
            val maxH = sizeHeight(layout.size)
            val dy = offsetY(local)
            val dist = when {
                dy < 0f -> -dy
                dy > maxH -> dy - maxH
                else -> 0f
            }
            if (dist < bestDist) {
                bestDist = dist; bestBlock = item; bestLocal = local
            }
            if (dist == 0f) break
        }
        val target = bestBlock ?: return null
        val line = lines[target.stableId] ?: return null

        val paragraph = line.block as? LayoutInlineBlockModel
            ?: return SelectionAnchor(target.stableId, computeOffsetInLine(target, line, bestLocal))

        val pt = hitTest(paragraph, offsetX(bestLocal), offsetY(bestLocal))
            ?: return SelectionAnchor(target.stableId, if (offsetX(bestLocal) <= 0f) 0 else target.totalChars)

        val runSpan = line.runs.firstOrNull { it.lineIndex == pt.lineIndex && it.runIndex == pt.runIndex }
            ?: return SelectionAnchor(target.stableId, 0)

        val charInRun = computeCaretOffset(line, runSpan, pt)
        // The run-local caret is offset by the run's charStart and clamped to the block length.
        return SelectionAnchor(target.stableId, (runSpan.charStart + charInRun).coerceIn(0, target.totalChars))
    }

    /**
     * Non-paragraph blocks resolve to start or end by which vertical half the point lies in.
     * Example: height 40 with y 19 gives 0, and y 25 gives totalChars. Height is floored at 1 so a
     * zero-height block splits at 0.5.
     */
    private fun computeOffsetInLine(blockItem: SelectionBlockEntry, block: SelectionBlockGeometry, localPosition: Long): Int {
        if (blockItem.totalChars == 0) return 0
        val cached = layoutCache.getSnapshot(blockItem.stableId)
        val height = if (cached != null) sizeHeight(cached.size) else block.block.frame.height
        return if (offsetY(localPosition) < height.coerceAtLeast(1f) / 2f) 0 else blockItem.totalChars
    }

    private fun computeCaretOffset(block: SelectionBlockGeometry, runSpan: SelectionRunSpan, pt: RunHit): Int {
        val run = pt.run
        val text = run.text
        if (text.length == 0) return 0
        val layout = getSegmentPositions(block, runSpan) ?: return 0
        // Points above the run have y clamped to 0 so they resolve on its first line.
        var rawOffset = layout.getOffsetAt(pt.runLocalX, pt.runLocalY.coerceAtLeast(0f))
        rawOffset = text.snapToCodePointBoundary(rawOffset.coerceIn(0, text.length))
        return rawOffset
    }

    /**
     * Returns a cached layout when present; otherwise measures the run alone on one unwrapped line
     * with the paragraph's resolved style and caches that. Only paragraph blocks and text runs
     * qualify.
     */
    private fun getSegmentPositions(block: SelectionBlockGeometry, runSpan: SelectionRunSpan): VisibleRunTextLayout? {
        val paragraph = block.block as? LayoutInlineBlockModel ?: return null
        val textRun = runSpan.run as? TextRun ?: return null
        val key = keyOf(textRun)
        // getOrPut creates the block's map even when the lookup then misses.
        val map = charPositions.getOrPut(block.stableId) { mutableMapOf() }
        map[key]?.let { return it }
        version += 1L
        val layout = textMeasurer.measure(
            text = textRun.text,
            style = resolveTextStyle(paragraph.style),
            softWrap = false,
            maxLines = 1,
            constraints = Constraints(maxWidth = Int.MAX_VALUE),
        )
        val pos = VisibleRunTextLayout(result = layout)
        map[key] = pos
        return pos
    }

    /**
     * For the end handle, an offset on a run boundary attaches to the earlier run. Example: runs
     * [0,5) and [5,9) with offset 5 give run one at 5 for End, and run two at 0 for Start.
     */
    private fun findSegmentForOffset(
        block: SelectionBlockGeometry,
        totalChars: Int,
        charOffset: Int,
        phase: DragPhase,
    ): Pair<SelectionRunSpan, Int>? =
        if (phase == DragPhase.End && charOffset > 0) {
            val clamped = charOffset.coerceIn(0, totalChars)
            block.runs
                .firstOrNull { clamped > it.charStart && clamped <= it.charEnd }
                ?.let { it to clamped - it.charStart }
                ?: findSegmentAt(block, clamped, totalChars)
        } else findSegmentAt(block, charOffset, totalChars)

    /**
     * Picks the first run ending after the offset; offsets at or past the last run's end map to
     * that run's end. Example: offset 9 with the runs above gives the last run at its text length.
     */
    private fun findSegmentAt(block: SelectionBlockGeometry, charOffset: Int, totalChars: Int): Pair<SelectionRunSpan, Int>? {
        if (block.runs.isEmpty()) return null
        val clamped = charOffset.coerceIn(0, totalChars)
        for (run in block.runs)
            if (clamped < run.charEnd) return run to (clamped - run.charStart).coerceIn(0, run.text.length)
        val last = block.runs.last()
        return last to last.text.length
    }

    /**
     * Collapses the range at the nearest position with End as the drag phase and no active handle
     * drag; if no position resolves, nothing changes.
     */
    fun startSelection(windowPosition: Long) {
        val pos = findNearestPosition(windowPosition) ?: return
        collapsePending = false
        anchorPosition = pos
        currentPosition = null
        pendingPosition = null
        selectionState.dragPhase = DragPhase.End
        selectionState.active = false
        selectionState.toolbarRequests = 0
        selectionState.hit = SelectionRange(pos, pos)
    }

    fun extendSelection(windowPosition: Long) {
        val anchor = anchorPosition ?: return
        val pos = findNearestPosition(windowPosition) ?: return
        // sortedRange orders the anchor and the new point, so dragging backwards still yields
        // start before end.
        selectionState.hit = selectionIndex.sortedRange(anchor, pos)
    }

    /**
     * Ends a handle drag. If text is still selected, the selection is kept, a toolbar is
     * requested, and the next endSelectionGesture is told not to reset it.
     */
    fun dismissSelection() {
        selectionState.dragPhase = DragPhase.None
        selectionState.active = false
        currentPosition = null
        pendingPosition = null
        if (getSelectedText().isEmpty()) resetSelectionState()
        else {
            collapsePending = true
            selectionState.toolbarRequests++
        }
    }

    /**
     * px is in the last container layout's local space and is ignored while detached.
     */
    fun startSelectionFromTouch(px: Long) {
        val cached = layoutCache.lastLayout ?: return
        if (cached.isAttached) startSelection(cached.localToWindow(Offset(px)).packedValue)
    }

    fun extendSelectionFromTouch(px: Long) {
        val cached = layoutCache.lastLayout ?: return
        if (cached.isAttached) extendSelection(cached.localToWindow(Offset(px)).packedValue)
    }

    fun resetSelectionState() {
        collapsePending = false
        anchorPosition = null
        currentPosition = null
        pendingPosition = null
        selectionState.reset()
    }

    /**
     * Consumes collapsePending once; any other call clears the whole selection.
     */
    fun endSelectionGesture() {
        if (collapsePending) {
            collapsePending = false
            return
        }
        resetSelectionState()
    }

    /**
     * Leaves drag phase and activity untouched; the anchor moves to the start so extendSelection
     * grows from there.
     */
    fun selectAll() {
        val first = selectionIndex.firstPosition() ?: return
        val last = selectionIndex.lastPosition() ?: return
        anchorPosition = first
        selectionState.hit = selectionIndex.sortedRange(first, last)
    }

    /**
     * A Start drag moves hit.start and pins hit.end, and an End drag does the reverse.
     */
    fun setSelectionMode(phase: DragPhase) {
        if (phase == DragPhase.None) return
        val hit = selectionState.hit ?: return
        currentPosition = if (phase == DragPhase.Start) hit.start else hit.end
        pendingPosition = if (phase == DragPhase.Start) hit.end else hit.start
        collapsePending = false
        selectionState.dragPhase = phase
        selectionState.active = true
    }

    /**
     * Takes container-local coordinates, like the touch entry points.
     */
    fun moveSelectionHandle(localPosition: Long) {
        if (!selectionState.active) return
        val cached = layoutCache.lastLayout ?: return
        if (!cached.isAttached) return
        val pos = findNearestPosition(cached.localToWindow(Offset(localPosition)).packedValue) ?: return
        moveSelectionTo(pos)
    }

    fun moveSelectionTo(position: SelectionAnchor) {
        if (!selectionState.active) return
        val pending = pendingPosition ?: return
        // Positions the index cannot clamp are dropped; otherwise the range is re-sorted, so
        // dragging one handle past the other swaps the range ends.
        val position = selectionIndex.clampPosition(position) ?: return
        currentPosition = position
        selectionState.hit = selectionIndex.sortedRange(pending, position)
    }

    /**
     * Acts only during an active drag. Unlike dismissSelection it clears collapsePending, so the
     * following endSelectionGesture resets.
     */
    fun cancelSelection() {
        if (!selectionState.active) return
        selectionState.dragPhase = DragPhase.None
        selectionState.active = false
        currentPosition = null
        pendingPosition = null
        if (getSelectedText().isEmpty()) resetSelectionState()
        else {
            collapsePending = false
            selectionState.toolbarRequests++
        }
    }
}

// Offsets pack x into the high and y into the low 32 bits as raw float bits.
private fun pack(x: Float, y: Float): Long =
    (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)

/**
 * The arithmetic shift is harmless because toInt keeps only the low 32 bits.
 */
private fun offsetX(packed: Long): Float = Float.fromBits((packed shr 32).toInt())

private fun offsetY(packed: Long): Float = Float.fromBits((packed and 0xffffffffL).toInt())

// Sizes are whole pixels.
private fun sizeWidth(size: IntSize): Float = size.width.toFloat()

private fun sizeHeight(size: IntSize): Float = size.height.toFloat()

/**
 * The layout revision is not part of the key, so putSpan's cache removal is what invalidates
 * layouts after a layout-only change.
 */
private fun TextRun.toLayoutKey(): VisibleTextLayoutKey =
    VisibleTextLayoutKey(
        stableId = identity.stableId,
        contentRevision = identity.contentRevision,
        text = text.text,
    )
internal fun keyOf(run: TextRun): VisibleTextLayoutKey = run.toLayoutKey()
/**
 * A new controller, with empty selection state, is created whenever the scope or measurer changes.
 */
@Composable
internal fun rememberMarkdownSelectionController(coroutineScope: CoroutineScope, textMeasurer: TextMeasurer): SelectionController {
    return remember(coroutineScope, textMeasurer) {
        SelectionController(coroutineScope, textMeasurer)
    }
}
/**
 * Defaults to null, so readers must handle a missing controller.
 */
internal val LocalSelectionController = staticCompositionLocalOf<SelectionController?> { null }
