package app.markdown.block

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import app.markdown.highlight.CodeBlockView
import markdown.renderer.LocalCodeTheme
import markdown.renderer.LocalIsStreaming
import markdown.renderer.LocalMarkdownTheme as defaultTheme

/**
 * Renderer for fenced code blocks.
 *
 * Renders with:
 * - Full width and rounded corners
 * - Code text drawn with the current code theme
 *
 * @param text Raw code text; empty text is rendered as a single space
 * @param language Programming language for syntax highlighting
 * @param title Optional title for the code block
 * @param showLineNumbers Whether to show line numbers
 * @param startLine Starting line number
 * @param highlightedLines Lines to highlight
 * @param modifier Modifier for the root container
 */
@Composable
fun FencedCodeBlockRenderer(
    text: String,
    language: String,
    title: String?,
    showLineNumbers: Boolean,
    startLine: Int,
    highlightedLines: Set<Int>,
    modifier: Modifier = Modifier
) {
    // Empty text becomes a single space, so CodeBlockView never receives an empty string.
    val textValue = if (text.isEmpty()) " " else text
    CodeBlockText(
        text = textValue,
        language = language,
        title = title,
        showLineNumbers = showLineNumbers,
        startLine = startLine,
        highlightedLines = highlightedLines,
        modifier = modifier
    )
}

/**
 * Called only from FencedCodeBlockRenderer in this file, so text here is never empty.
 */
@Composable
private fun CodeBlockText(
    text: String,
    language: String,
    title: String?,
    showLineNumbers: Boolean,
    startLine: Int,
    highlightedLines: Set<Int>,
    modifier: Modifier = Modifier
) {
    val markdownTheme = defaultTheme.current
    // When no code theme is provided, CodeBlockView falls back to its default colours.
    val codeTheme = LocalCodeTheme.current
    val isStreamingValue = LocalIsStreaming.current

    // The caller's modifier comes first in the chain, so padding it adds stays outside the rounded
    // clip, while the full-width content is cut to the theme's corner radius.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(markdownTheme.codeBlockCornerRadius)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Syntax highlighted code text with optional header and line numbers
        CodeBlockView(
            text = text,
            language = language,
            title = title ?: "",
            modifier = Modifier.fillMaxWidth(),
            isStreaming = isStreamingValue,
            codeTheme = codeTheme,
            showLineNumbers = showLineNumbers,
            startLine = startLine,
            highlightedLines = highlightedLines
        )
    }
}
