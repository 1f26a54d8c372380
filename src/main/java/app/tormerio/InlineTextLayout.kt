/*
 * Breaks a stream of text runs, inline placeholders and newlines into lines that fit a pixel
 * width, and reports the widest and narrowest widths such content can take. flowLines fills one
 * line at a time and flushes it when the next piece does not fit. A run too long for the space
 * left is cut by trySplitAtWidth, trimmed by prefixFitting and pulled back to whitespace by
 * wordBreak. Line height and baseline come from the items on the line, a floor from
 * measureLineHeight, and a measured sample string for lines without text. measureWidth and
 * measureMinWidth round their results up.
 */
package app.tormerio

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.ceil

/**
 * Matches before and after each whitespace character, so "ab cd" splits into "ab", " " and "cd",
 * and the parts still cover the whole text.
 */
private val whitespaceRegex = Regex("(?<=\\s)|(?=\\s)")

/**
 * Fills lines greedily and stops once maxLines lines exist, dropping whatever is left. Past the
 * early exit, the returned width is maxWidthPx itself rather than the widest line, and the height
 * is the sum of the line heights.
 */
internal fun flowLines(
    input: TormeRioInput,
    style: TextStyle,
    density: Density,
    theme: TextMeasurer,
    maxWidthPx: Float,
    maxLines: Int,
): TormeRioLayout {
    // With no lines or no width allowed, nothing is placed; a negative width is reported as 0.
    if (maxLines <= 0 || maxWidthPx <= 0f) {
        return TormeRioLayout(
            widthPx = maxWidthPx.coerceAtLeast(0f),
            heightPx = 0f,
            lines = emptyList(),
        )
    }
    // Items are measured without the explicit line height, so their heights come from font
    // metrics; that line height returns only as the strutLineHeightPx floor.
    val resolvedTextStyle = resolveTextStyle(style)
    val strutLineHeightPx = measureLineHeight(style, density)
    // The sample's height and baseline stand in for lines with no text items, such as a blank line
    // between two Newlines or a line holding only placeholders.
    val strut = theme.measure(
        "Ag",
        resolvedTextStyle,
        softWrap = false,
        maxLines = 1,
        constraints = Constraints(maxWidth = Int.MAX_VALUE),
    )
    val strutHeightPx = strut.size.height.toFloat()
    val strutBaselinePx = strut.firstBaseline

    val lines = ArrayList<TormeRioLine>()
    var currentItems = ArrayList<FlowItem>()
    var currentWidth = 0f
    var currentHeight = 0f
    var lineCount = 0

    // With force false an empty line is skipped; with force true it is still emitted with strut
    // metrics. Baseline and descent come only from text items, while currentHeight also counts
    // placeholders.
    fun flushLine(force: Boolean) {
        if (!force && currentItems.isEmpty()) return
        val maxBaseline = currentItems.filterIsInstance<FlowItem.Text>()
            .maxOfOrNull { it.baselinePx }
            ?: strutBaselinePx
        val maxDescent = currentItems.filterIsInstance<FlowItem.Text>()
            .maxOfOrNull { it.heightPx - it.baselinePx }
            ?: (strutHeightPx - strutBaselinePx)
        val baseHeight = maxBaseline + maxDescent
        // Extra height is split evenly above and below the text. Example: a floor of 24 and one
        // text item of height 19 and baseline 15 give baseHeight 19, height 24, padding 2.5 and
        // baseline 17.5. Adding a 40 px placeholder to the same line makes the height 40 and the
        // baseline 25.5.
        val lineHeightPx = maxOf(strutLineHeightPx, maxOf(currentHeight, baseHeight))
        val paddingPx = ((lineHeightPx - baseHeight) / 2f).coerceAtLeast(0f)
        lines.add(
            TormeRioLine(
                textStyle = resolvedTextStyle,
                lineWidthPx = currentWidth,
                lineHeightPx = lineHeightPx,
                baselinePx = paddingPx + maxBaseline,
                textAlign = style.textAlign,
                items = currentItems.toList(),
            )
        )
        // The emitted line keeps its own copy from toList, so a new list is started rather than
        // the old one cleared.
        currentItems = ArrayList()
        currentWidth = 0f
        currentHeight = 0f
        lineCount += 1
    }

    // Width is clamped at 0; the item's source range runs from sourceStart to sourceStart plus the
    // text length, or is null at both ends when no offset is known.
    fun appendTextItem(
        text: AnnotatedString,
        measured: MeasuredText,
        advance: Float,
        sourceStart: Int?,
    ) {
        currentItems.add(
            FlowItem.Text(
                text = text,
                widthPx = advance.coerceAtLeast(0f),
                heightPx = measured.heightPx,
                baselinePx = measured.baselinePx,
                sourceStart = sourceStart,
                sourceEnd = sourceStart?.plus(text.length),
            )
        )
        currentWidth += advance.coerceAtLeast(0f)
        currentHeight = maxOf(currentHeight, measured.heightPx)
    }

    for (segment in input.segments) {
        if (lineCount >= maxLines) break
        when (segment) {
            // Ends the line even when it is empty, so two Newlines in a row leave an empty line of
            // strut height.
            ParagraphElement.Newline -> {
                flushLine(force = true)
            }
            is ParagraphElement.InlineRun -> {
                val (widthPx, heightPx) = segment.placeholder.sizePx()
                if (widthPx <= 0f || heightPx <= 0f) continue
                // Wraps only when the line already has width; on an empty line, a placeholder
                // wider than maxWidthPx is still placed and overflows. Example: at 90 of 100 px, a
                // 20 px placeholder starts a new line, and if that new line was the last one
                // allowed, the placeholder is dropped.
                if (currentWidth > 0f && currentWidth + widthPx > maxWidthPx) {
                    flushLine(force = true)
                    if (lineCount >= maxLines) break
                }
                currentItems.add(
                    FlowItem.Placeholder(
                        id = segment.id,
                        widthPx = widthPx,
                        heightPx = heightPx,
                        alternateText = segment.placeholder.alternateText,
                        sourceStart = segment.sourceStart,
                        sourceEnd = segment.sourceEndExclusive,
                    )
                )
                currentWidth += widthPx
                currentHeight = maxOf(currentHeight, heightPx)
            }
            is ParagraphElement.TextRun -> {
                // currentSourceStart moves with every character consumed, including whitespace
                // dropped at line starts, so each item's source range stays aligned with the
                // segment's offsets.
                var remaining = segment.annotated
                var currentSourceStart = segment.sourceStart
                while (remaining.length > 0 && lineCount < maxLines) {
                    val measured = measureText(theme, resolvedTextStyle, remaining)
                    val availableWidth = (maxWidthPx - currentWidth).coerceAtLeast(0f)
                    if (measured.widthPx <= availableWidth) {
                        appendTextItem(
                            text = remaining,
                            measured = measured,
                            advance = measured.widthPx,
                            sourceStart = currentSourceStart,
                        )
                        break
                    }
                    // A full line that already holds items is closed, and the whitespace that
                    // would lead the next line is dropped.
                    if (availableWidth <= 0f && currentItems.isNotEmpty()) {
                        flushLine(force = true)
                        val leading = remaining.leadingWhitespaceCount()
                        currentSourceStart = currentSourceStart?.plus(leading)
                        remaining = remaining.dropPrefix(leading)
                        continue
                    }
                    // trySplitAtWidth proposes a head ending at whitespace; prefixFitting then
                    // checks that head's unwrapped width and trims it if needed, so the placed
                    // text really fits.
                    val wrapped = trySplitAtWidth(
                        text = remaining,
                        style = resolvedTextStyle,
                        theme = theme,
                        width = availableWidth,
                        emptyLine = currentItems.isEmpty(),
                    )
                    if (wrapped.first.length > 0) {
                        val fitted = prefixFitting(
                            text = wrapped.first,
                            style = resolvedTextStyle,
                            theme = theme,
                            width = availableWidth,
                            emptyLine = currentItems.isEmpty(),
                        )
                        // The head fills this line, so the line is closed and the whitespace after
                        // the head is skipped; the next line starts at the next word.
                        if (fitted.length > 0) {
                            val fittedMeasured = measureText(theme, resolvedTextStyle, fitted)
                            appendTextItem(
                                text = fitted,
                                measured = fittedMeasured,
                                advance = fittedMeasured.widthPx,
                                sourceStart = currentSourceStart,
                            )
                            flushLine(force = true)
                            val rest = remaining.subSequence(fitted.length, remaining.length)
                            val leading = rest.leadingWhitespaceCount()
                            currentSourceStart = currentSourceStart?.plus(fitted.length + leading)
                            remaining = rest.dropPrefix(leading)
                            continue
                        }
                    }
                    // Nothing fits beside the existing items, so the run is retried on an empty
                    // line, where wordBreak lets a word that fills the line alone be cut inside.
                    if (currentItems.isNotEmpty()) {
                        flushLine(force = true)
                        val leading = remaining.leadingWhitespaceCount()
                        currentSourceStart = currentSourceStart?.plus(leading)
                        remaining = remaining.dropPrefix(leading)
                        continue
                    }
                    // Reached only on an empty line where no prefix fits. The first character, or
                    // surrogate pair, gets a line of its own, so every pass consumes text and the
                    // loop ends.
                    val step = remaining.text.surrogateLength()
                    val forceText = remaining.subSequence(0, step)
                    val forceMeasured = measureText(theme, resolvedTextStyle, forceText)
                    appendTextItem(
                        text = forceText,
                        measured = forceMeasured,
                        advance = forceMeasured.widthPx,
                        sourceStart = currentSourceStart,
                    )
                    flushLine(force = true)
                    currentSourceStart = currentSourceStart?.plus(step)
                    remaining = remaining.subSequence(step, remaining.length)
                }
            }
        }
    }

    // Emits the last, partly filled line if items remain and a line is still allowed; a trailing
    // Newline adds no empty line after it.
    if (lineCount < maxLines) {
        flushLine(force = false)
    }

    val totalHeight = lines.sumOf { it.lineHeightPx.toDouble() }.toFloat()
    val firstBaseline = lines.firstOrNull()?.baselinePx
    // Measured from the top of the block: the heights of all earlier lines plus the last line's
    // baseline. Example: heights of 24 and 30 with a last baseline of 20 give 44.
    val lastBaseline = if (lines.isEmpty()) null else {
        var offset = 0f
        for (index in 0 until lines.lastIndex) {
            offset += lines[index].lineHeightPx
        }
        offset + lines.last().baselinePx
    }

    return TormeRioLayout(
        widthPx = maxWidthPx,
        heightPx = totalHeight,
        firstBaselinePx = firstBaseline,
        lastBaselinePx = lastBaseline,
        lines = lines,
    )
}

/**
 * Longest prefix whose unwrapped width is at most width, never ending inside a surrogate pair;
 * empty when not even the first character fits. The binary search assumes width grows with length.
 * A cut inside a word moves back as [wordBreak] says.
 */
private fun prefixFitting(
    text: AnnotatedString,
    style: TextStyle,
    theme: TextMeasurer,
    width: Float,
    emptyLine: Boolean,
): AnnotatedString {
    if (text.length == 0 || width <= 0f) return AnnotatedString("")
    val fullWidth = theme.measure(
        text,
        style,
        softWrap = false,
        maxLines = 1,
        constraints = Constraints(maxWidth = Int.MAX_VALUE),
    ).size.width.toFloat()
    if (fullWidth <= width) return text

    var low = 1
    var high = text.length
    var best = 0
    while (low <= high) {
        val mid = (low + high) / 2
        val candidateLength = adjustToSurrogate(text.text, mid)
        // Happens only when mid is 1 and the text starts with a surrogate pair, since low is 1
        // only while best is still 0. Setting high to -1 ends the search, and the result is empty.
        if (candidateLength <= 0) {
            high = -1
            continue
        }
        val candidate = text.subSequence(0, candidateLength)
        val candidateWidth = theme.measure(
            candidate,
            style,
            softWrap = false,
            maxLines = 1,
            constraints = Constraints(maxWidth = Int.MAX_VALUE),
        ).size.width.toFloat()
        if (candidateWidth <= width) {
            best = candidateLength
            // Continues from mid, not candidateLength, even when the adjustment has
            // moved it down.
            // A prefix of length mid would split the pair, so restarting at mid would never end.
            low = mid + 1
        } else {
            high = candidateLength - 1
        }
    }
    if (best <= 0) return AnnotatedString("")
    val adjusted = adjustToSurrogate(text.text, best)
    // Example: for "hello world" with eight characters fitting, "hello wo" is pulled back to
    // "hello ". On an empty line, text with no whitespace before the cut keeps the cut inside the
    // word.
    return text.subSequence(0, wordBreak(text.text, adjusted, emptyLine))
}

/**
 * Returns head to tail; the head is empty when nothing fits, and the text comes back whole as the
 * tail.
 * The head ends where [wordBreak] allows.
 */
private fun trySplitAtWidth(
    text: AnnotatedString,
    style: TextStyle,
    theme: TextMeasurer,
    width: Float,
    emptyLine: Boolean,
): Pair<AnnotatedString, AnnotatedString> {
    if (text.length == 0 || width <= 0f) {
        return AnnotatedString("") to text
    }
    // The soft-wrapped layout's own first-line end is tried first; the binary search below runs
    // only when that gives no break inside the text.
    val breakIndex = findBreakIndex(text, style, theme, width)
    if (breakIndex != null) {
        val end = wordBreak(text.text, breakIndex, emptyLine)
        return text.subSequence(0, end) to
            text.subSequence(end, text.length)
    }
    val str = text.text
    var lo = 0
    var hi = str.length
    var best = 0
    while (lo <= hi) {
        val mid = (lo + hi) / 2
        val candidate = text.subSequence(0, mid)
        val candidateWidth = theme.measure(
            candidate,
            style,
            softWrap = false,
            maxLines = 1,
            constraints = Constraints(maxWidth = Int.MAX_VALUE),
        ).size.width.toFloat()
        if (candidateWidth <= width) {
            best = mid
            lo = mid + 1
        } else {
            hi = mid - 1
        }
    }
    if (best <= 0) {
        return AnnotatedString("") to text
    }
    val clipped = str.substring(0, best)
    // The cut moves to just after the last whitespace in the fitting prefix, ignoring whitespace
    // at index 0. Example: "abc def" with five characters fitting gives "abc " and "def".
    // wordBreak keeps such a cut and moves only a cut that falls inside a word.
    val lastSpace = clipped.indexOfLast { it.isWhitespace() }
    val cut = if (lastSpace >= 1) lastSpace + 1 else best
    val end = wordBreak(str, cut, emptyLine)
    return text.subSequence(0, end) to
        text.subSequence(end, str.length)
}

/**
 * Lays the text out soft-wrapped at the width rounded up (at least 1 px), one line at most, and
 * returns where that line ends. Returns null when the text needs no wrap or when the end lands at
 * 0 or at the text end.
 */
private fun findBreakIndex(
    text: AnnotatedString,
    style: TextStyle,
    theme: TextMeasurer,
    width: Float,
): Int? {
    val measured = theme.measure(
        text,
        style,
        softWrap = true,
        maxLines = 1,
        constraints = Constraints(
            maxWidth = ceil(width).toInt().coerceAtLeast(1),
        ),
    )
    if (!measured.didOverflowWidth && !measured.didOverflowHeight) return null
    // With visibleEnd false, the end counts trailing whitespace, so it falls after the space.
    val breakIndex = measured.getLineEnd(0, false)
    return breakIndex.takeIf { it in 1 until text.length }
}

/**
 * Returns 2 for a leading surrogate pair, 1 for any other first character, and 0 for an empty
 * string.
 */
private fun String.surrogateLength(): Int = if (length >= 2 && this[0].isHighSurrogate() && this[1].isLowSurrogate()) 2 else minOf(1, length)
/**
 * A line ends only at whitespace: a break at end inside a word moves back to just after the last
 * whitespace before it (0 if none), unless the word alone fills an empty line.
 */
private fun wordBreak(text: String, end: Int, emptyLine: Boolean): Int {
    // An end at 0, at the text end, or next to whitespace stays as it is. Example: "foo bar" at 5
    // gives 4; "foobar" at 3 gives 0, or 3 on an empty line.
    if (end == 0 || end >= text.length || text[end - 1].isWhitespace() || text[end].isWhitespace()) return end
    val cut = text.substring(0, end).indexOfLast { it.isWhitespace() } + 1
    return if (cut == 0 && emptyLine) end else cut
}

/** The text with its links' styles applied as BasicText draws them, for measuring. */
private fun AnnotatedString.withLinkStyles(): AnnotatedString = AnnotatedString.Builder(this).apply {
    // Only each link's base style is added, over the link's own range; links without styles add
    // nothing.
    getLinkAnnotations(0, length).forEach { link -> link.item.styles?.style?.let { addStyle(it, link.start, link.end) } }
}.toAnnotatedString()

/**
 * Clamps the index to the text and steps back one when it would fall between a high and a low
 * surrogate. Example: "a" followed by one pair (length 3) with desired 2 gives 1.
 */
private fun adjustToSurrogate(text: String, desired: Int): Int { var i = desired.coerceIn(0, text.length); if (i in 1 until text.length) { val prev = text[i - 1]; val cur = text[i]; if (prev.isHighSurrogate() && cur.isLowSurrogate()) i -= 1 }; return i }
/**
 * Stops at '\n', so a newline inside a run is never dropped at a line start.
 */
private fun AnnotatedString.leadingWhitespaceCount(): Int { val raw = text; var i = 0; while (i < raw.length && raw[i].isWhitespace()) { if (raw[i] == '\n') break; i++ }; return i }
private fun AnnotatedString.dropPrefix(count: Int): AnnotatedString = if (count == 0) this else subSequence(count, length)

// Drops an explicit line height from the style used for measuring.
internal fun resolveTextStyle(style: TextStyle): TextStyle = if (style.lineHeight.value.isNaN()) style else style.copy(lineHeight = TextUnit.Unspecified)

/**
 * Uses the explicit line height, else 1.5 times style.fontSize.value (16 gives 24 before conversion),
 * else 0; the result is never negative.
 */
internal fun measureLineHeight(style: TextStyle, density: Density): Float = with(density) {
    val explicit = style.lineHeight.value.takeIf { !it.isNaN() }
    val lineHeight = explicit ?: style.fontSize.value.takeIf { !it.isNaN() }?.let { it * 1.5f } ?: 0f
    lineHeight.sp.toPx().coerceAtLeast(0f)
}

private fun InlinePlaceholderLayoutSpec.sizePx(): Pair<Float, Float> = widthPx to heightPx

/**
 * Width of the widest line if nothing wrapped: widths add up between Newlines, and the largest
 * total, rounded up, wins. Example: 10 px of text, an 8 px placeholder, a Newline and 5 px of text
 * give 18.
 */
public fun measureWidth(
    input: TormeRioInput,
    style: TextStyle,
    theme: TextMeasurer,
): Int {
    var maxWidth = 0f
    var currentWidth = 0f
    val resolvedTextStyle = resolveTextStyle(style)
    for (segment in input.segments) {
        when (segment) {
            ParagraphElement.Newline -> {
                maxWidth = maxOf(maxWidth, currentWidth)
                currentWidth = 0f
            }
            is ParagraphElement.InlineRun -> {
                val (widthPx, _) = segment.placeholder.sizePx()
                currentWidth += widthPx
            }
            is ParagraphElement.TextRun -> {
                if (segment.annotated.length == 0) continue
                val measured = theme.measure(
                    segment.annotated,
                    resolvedTextStyle,
                    softWrap = false,
                    maxLines = 1,
                    constraints = Constraints(maxWidth = Int.MAX_VALUE),
                )
                currentWidth += measured.size.width.toFloat()
            }
        }
    }
    maxWidth = maxOf(maxWidth, currentWidth)
    return ceil(maxWidth).toInt()
}

/**
 * Width of the widest single word, whitespace character or placeholder, rounded up; Newlines do
 * not matter because each part is measured alone.
 */
public fun measureMinWidth(
    input: TormeRioInput,
    style: TextStyle,
    theme: TextMeasurer,
): Int {
    var maxWidth = 0f
    val resolvedTextStyle = resolveTextStyle(style)
    for (segment in input.segments) {
        when (segment) {
            ParagraphElement.Newline -> {
                // ignore
            }
            is ParagraphElement.InlineRun -> {
                val (widthPx, _) = segment.placeholder.sizePx()
                maxWidth = maxOf(maxWidth, widthPx)
            }
            is ParagraphElement.TextRun -> {
                // Approximate min content width by measuring each word separately.
                val parts = segment.annotated.text.split(whitespaceRegex)
                // offset walks the parts in order, so each word is cut from the annotated string
                // with its spans intact. Empty parts have no length, so skipping them leaves
                // offset correct.
                var offset = 0
                for (word in parts) {
                    if (word.isEmpty()) continue
                    val nextOffset = offset + word.length
                    val measured = theme.measure(
                        segment.annotated.subSequence(offset, nextOffset),
                        resolvedTextStyle,
                        softWrap = false,
                        maxLines = 1,
                        constraints = Constraints(maxWidth = Int.MAX_VALUE),
                    )
                    maxWidth = maxOf(maxWidth, measured.size.width.toFloat())
                    offset = nextOffset
                }
            }
        }
    }
    return ceil(maxWidth).toInt()
}

/**
 * Measures one unwrapped line with link styles applied; empty text measures as all zero.
 */
private fun measureText(
    theme: TextMeasurer,
    style: TextStyle,
    source: AnnotatedString,
): MeasuredText {
    val text = source.withLinkStyles()
    if (text.length == 0) {
        return MeasuredText(widthPx = 0f, heightPx = 0f, baselinePx = 0f)
    }
    val measured = theme.measure(
        text,
        style,
        softWrap = false,
        maxLines = 1,
        constraints = Constraints(maxWidth = Int.MAX_VALUE),
    )
    return MeasuredText(
        // The unrounded width, so runs placed side by side line up with the same text drawn whole.
        widthPx = maxOf(measured.getHorizontalPosition(0, true), measured.getHorizontalPosition(text.length, true)),
        heightPx = measured.size.height.toFloat(),
        baselinePx = measured.firstBaseline,
    )
}
