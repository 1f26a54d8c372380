package app.markdown.highlight

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import highlight.CodeTheme
import markdown.renderer.LocalMarkdownTheme

/**
 * A code block: optional title bar, optional line numbers counted from [startLine], the lines in
 * [highlightedLines] (1-based within the block) on a tinted background, and keywords, strings,
 * comments and numbers coloured with [codeTheme] (when null, its light or dark defaults to match the theme). [isStreaming] changes nothing here.
 */
@Composable
fun CodeBlockView(
    text: String,
    language: String,
    title: String,
    modifier: Modifier = Modifier,
    isStreaming: Boolean = false,
    codeTheme: CodeTheme? = null,
    showLineNumbers: Boolean = true,
    startLine: Int = 1,
    highlightedLines: Set<Int> = emptySet(),
) {
    val theme = LocalMarkdownTheme.current
    // Without a code theme the colours follow the markdown theme's code background, light or dark.
    val codeColors = codeTheme ?: if (theme.codeBlockBackground.luminance() < 0.5f) CodeTheme.dark() else CodeTheme()
    val highlighted = remember(text, language, codeColors) { highlightCode(text, language, codeColors) }
    val lines = remember(highlighted) { splitLines(highlighted) }
    val style = theme.codeBlockStyle.copy(color = codeColors.text)
    // Width in characters of the largest line number. For example, startLine 98 with 5 lines ends
    // at 102, so every number is padded to 3 characters and the numbers line up on the right.
    val numberWidth = (startLine + lines.size - 1).toString().length

    Column(modifier = modifier.background(codeColors.background)) {
        if (title.isNotEmpty()) {
            BasicText(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(theme.codeBlockTitleBackground)
                    .padding(horizontal = theme.codeBlockPadding, vertical = 6.dp),
                style = theme.codeBlockTitleStyle.copy(color = codeColors.text),
            )
        }
        // BoxWithConstraints supplies maxWidth, so the scrolling column is at least as wide as the
        // block. IntrinsicSize.Max then widens it to the longest line, so each row's fillMaxWidth
        // background spans the same width whether or not the text overflows.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(vertical = theme.codeBlockPadding)) {
            Column(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .widthIn(min = maxWidth)
                    .width(IntrinsicSize.Max),
            ) {
                lines.forEachIndexed { index, line ->
                    val lineBackground =
                        if ((index + 1) in highlightedLines) theme.highlightColor.copy(alpha = 0.5f) else Color.Transparent
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(lineBackground)
                            .padding(horizontal = theme.codeBlockPadding),
                    ) {
                        if (showLineNumbers) {
                            BasicText(
                                text = (startLine + index).toString().padStart(numberWidth),
                                modifier = Modifier.padding(end = 12.dp),
                                style = style.copy(color = codeColors.comment, textAlign = TextAlign.End),
                            )
                        }
                        // With softWrap off, each source line stays on one row and long lines
                        // scroll sideways instead of wrapping.
                        BasicText(text = line, style = style, softWrap = false)
                    }
                }
            }
        }
    }
}

/**
 * Case-sensitive words from several languages, each matched against a whole identifier token
 * whatever the language.
 */
private val keywords = setOf(
    "abstract", "and", "as", "async", "await", "break", "case", "catch", "class", "const", "continue",
    "data", "def", "default", "defer", "del", "do", "elif", "else", "enum", "export", "extends", "false",
    "final", "finally", "fn", "for", "from", "fun", "func", "function", "go", "if", "impl", "import", "in",
    "interface", "is", "lambda", "let", "match", "mod", "module", "mut", "new", "nil", "None", "not",
    "null", "object", "or", "override", "package", "pass", "private", "protected", "pub", "public",
    "raise", "return", "self", "static", "struct", "super", "switch", "this", "throw", "throws", "trait",
    "True", "False", "true", "try", "type", "typeof", "use", "val", "var", "void", "when", "where",
    "while", "with", "yield",
)

private val hashCommentLanguages = setOf(
    "python", "py", "ruby", "rb", "shell", "sh", "bash", "zsh", "yaml", "yml", "toml", "r", "perl",
    "dockerfile", "makefile", "ini", "conf",
)

/** Colours the whole text at once, so block comments and strings may span lines. */
internal fun highlightCode(text: String, language: String, theme: CodeTheme): AnnotatedString {
    val hashComments = language.lowercase() in hashCommentLanguages
    return buildAnnotatedString {
        // i marks the start of the text not yet appended. span appends text[i, end) in one colour
        // and moves i to end, so every branch must advance i or the loop never ends.
        var i = 0
        fun span(end: Int, color: Color) {
            pushStyle(SpanStyle(color = color))
            append(text, i, end)
            pop()
            i = end
        }
        while (i < text.length) {
            val c = text[i]
            when {
                // && binds tighter than ||, so this reads as (hash language and '#') or (other
                // language and '//'). The comment stops before the newline, which a later pass
                // copies unstyled; with no newline it runs to the end.
                hashComments && c == '#' || !hashComments && text.startsWith("//", i) ->
                    span(text.indexOf('\n', i).let { if (it < 0) text.length else it }, theme.comment)
                !hashComments && text.startsWith("/*", i) ->
                    span(text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }, theme.comment)
                c == '"' || c == '\'' || c == '`' -> {
                    var end = i + 1
                    // Quotes and apostrophes stop at a newline, so an unmatched one colours only
                    // its own line; backticks may span lines. A backslash skips the next
                    // character, so an escaped quote does not end the string.
                    while (end < text.length && text[end] != c && (c == '`' || text[end] != '\n')) {
                        end += if (text[end] == '\\') 2 else 1
                    }
                    // end sits on the closing quote or newline, so +1 includes it. A trailing
                    // backslash can push end past the text, hence the clamp to the text length.
                    span((end + 1).coerceAtMost(text.length), theme.string)
                }
                c.isDigit() -> {
                    var end = i + 1
                    // Letters, dots and underscores are taken in, so 0x1F, 1.5e3 and 1_000L each
                    // form one token. A digit inside an identifier never reaches here, because the
                    // identifier branch consumes it.
                    while (end < text.length && (text[end].isLetterOrDigit() || text[end] == '.' || text[end] == '_')) end++
                    span(end, theme.number)
                }
                c.isLetter() || c == '_' -> {
                    var end = i + 1
                    while (end < text.length && (text[end].isLetterOrDigit() || text[end] == '_')) end++
                    if (text.substring(i, end) in keywords) span(end, theme.keyword) else { append(text, i, end); i = end }
                }
                else -> { append(c); i++ }
            }
        }
    }
}

/**
 * subSequence keeps the colour spans of each slice, so a block comment that spans lines stays
 * coloured on every line. For example, "a\n\nb" gives a, an empty line and b, and empty text still
 * gives one empty line.
 */
private fun splitLines(text: AnnotatedString): List<AnnotatedString> {
    val result = ArrayList<AnnotatedString>()
    var start = 0
    while (true) {
        val end = text.text.indexOf('\n', start)
        if (end < 0) break
        result += text.subSequence(start, end)
        start = end + 1
    }
    // A final newline adds no empty last line.
    if (start < text.length || result.isEmpty()) result += text.subSequence(start, text.length)
    return result
}
