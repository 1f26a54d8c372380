/*
 * Builds paint payloads for inline widgets and marks where each one sits in an annotated string.
 */
package markdown.inline

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import app.tormerio.InlinePlaceholderLayoutSpec

/**
 * 內聯佔位符工具。
 *
 * 以字串註記（key="markdown-inline-placeholder"，value=PlaceholderId）標記每個內聯
 * 佔位。
 */
internal object InlinePlaceholders {

    fun createPaintPayload(
        text: String,
        widthPx: Float,
        heightPx: Float,
        content: @Composable () -> Unit,
    ): InlineLayout =
        InlineLayout(text = text, placeholder = InlinePlaceholderLayoutSpec(text, widthPx, heightPx), content = content)

    /**
     * 以 Long 建立 PlaceholderId 字串註記，包裹一個 U+FFFC Object Replacement Character 佔位字元。
     */
    fun appendPlaceholder(builder: AnnotatedString.Builder, placeholderId: Long) {
        // The annotation is pushed before one U+FFFC character and popped after it, so it spans
        // exactly that character and carries the id's string form.
        builder.pushStringAnnotation("markdown-inline-placeholder", PlaceholderId(placeholderId).toString())
        builder.append('\uFFFC')
        builder.pop()
    }
}
