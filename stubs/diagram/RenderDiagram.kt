// Stand-in for the diagram renderer, which is not rebuilt: a plain placeholder panel showing
// the diagram type and the number of source lines.
package diagram

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import engine.DiagramType

@Composable
fun RenderDiagram(
    code: String,
    theme: DiagramTheme,
    modifier: Modifier = Modifier,
    interactive: Boolean = false,
    scaling: DiagramScaling = DiagramScaling.FitWidth,
    type: DiagramType? = null,
    key: Long = 0L,
) {
    val lines = code.lines().count { it.isNotBlank() }
    Box(
        modifier = modifier
            .border(1.dp, Color(theme.palette.border))
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = "${type?.name ?: "Unknown"} diagram ($lines lines)",
            style = TextStyle(color = Color(theme.palette.foreground)),
        )
    }
}
