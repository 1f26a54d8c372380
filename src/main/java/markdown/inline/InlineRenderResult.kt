package markdown.inline

import androidx.compose.ui.text.AnnotatedString
import app.tormerio.TormeRioInput

/**
 * 內聯 AnnotatedString 渲染結果。
 */
internal data class InlineRenderResult(
    val annotated: AnnotatedString,
    val paintPayloads: Map<PlaceholderId, InlineLayout>,
    val flowInput: TormeRioInput,
    val inlineMathBuildRequests: Int,
)
