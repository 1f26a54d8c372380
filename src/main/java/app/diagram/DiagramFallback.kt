/*
 * Shows a diagram's raw source as monospace text under a small header naming the diagram type,
 * with sizes and text styles taken from the current markdown theme. When decorate is true the
 * whole column becomes a rounded, tinted, padded card; otherwise it only fills the width, leaving
 * any framing to the caller's modifier.
 */
package app.diagram

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import markdown.renderer.LocalMarkdownTheme as defaultTheme

@Composable
fun DiagramFallback(
    code: String,
    typeName: String,
    modifier: Modifier = Modifier,
    decorate: Boolean = true
) {
    // The theme comes from a composition local, so it reflects whichever theme an enclosing
    // provider supplies at this point in the tree.
    val theme = defaultTheme.current
    // Clip comes before background so the tint follows the rounded corners, and padding comes
    // after background so the inset sits inside the tinted area.
    val outer = if (decorate) {
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(theme.codeBlockCornerRadius))
            .background(Color(0xFFF0F4F8))
            .padding(theme.codeBlockPadding)
    } else {
        // The caller's modifier is still applied here, only without the card styling.
        modifier.fillMaxWidth()
    }
    Column(modifier = outer) {
        Row(
            modifier = Modifier.padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("📊", modifier = Modifier.padding(end = 6.dp))
            // The type name is used as given, so "Mermaid" shows as "Mermaid Diagram".
            Text(
                text = "$typeName Diagram",
                style = theme.bodyStyle.copy(
                    color = Color(0xFF57606A),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // Source text scrolls sideways instead of wrapping
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
        ) {
            // Only trailing newlines are removed, so "a\nb\n\n" becomes "a\nb" with no blank lines
            // below it; the forced monospace family keeps columns aligned whatever font the
            // theme's code style sets.
            Text(
                text = code.trimEnd('\n'),
                style = theme.codeBlockStyle.copy(fontFamily = FontFamily.Monospace)
            )
        }
    }
}
