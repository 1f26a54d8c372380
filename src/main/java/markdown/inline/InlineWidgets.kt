/*
 * Renders two inline markdown widgets: a spoiler that hides its text until clicked, and ruby text
 * with a small annotation stacked above base text. The spoiler builds its inner inline model into
 * an annotated string through a layout factory. It keeps a reveal flag keyed to the node's stable
 * id and wraps that string in a spoiler-colored span that either hides or shows the text.
 */
package markdown.inline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import app.tormerio.LayoutFactory
import directive.DirectiveRegistry
import doc.model.InlineModel
import highlight.CodeTheme
import math.MathRenderer
import markdown.renderer.MarkdownTheme

@Composable
internal fun SpoilerContent(
    model: InlineModel,
    theme: MarkdownTheme,
    hostTextStyle: TextStyle,
    directiveRegistry: DirectiveRegistry,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    mathRenderer: MathRenderer,
    density: Density,
    textMeasurer: TextMeasurer,
    inlineCodeTheme: CodeTheme?,
) {
    // The reveal state starts hidden again whenever the node's identity changes.
    var revealed by remember(model.identity.stableId) { mutableStateOf(false) }

    val currentOnLinkClick by rememberUpdatedState(onLinkClick)
    val currentOnFootnoteClick by rememberUpdatedState(onFootnoteClick)
    // These lambdas are remembered once, so they stay the same objects across recompositions while
    // still calling the newest handlers held by rememberUpdatedState; a null handler makes the
    // click do nothing.
    val innerLinkClick: (String) -> Unit = remember { { url -> currentOnLinkClick?.invoke(url) } }
    val innerFootnoteClick: (String) -> Unit = remember { { id -> currentOnFootnoteClick?.invoke(id) } }

    // Remembered with no keys, so one factory instance serves this composition position for as
    // long as it stays in the composition.
    val innerLayoutFactory = remember {
        LayoutFactory()
    }
    // Builds the spoiler's inner content as rich text.
    val builtAnnotation: AnnotatedString = innerLayoutFactory.createNode(
        model,
        hostTextStyle,
        rememberInlineLayoutEpoch(
            theme,
            inlineCodeTheme,
            directiveRegistry,
            null,
            innerLinkClick,
            innerFootnoteClick,
            density,
            textMeasurer,
            mathRenderer,
        ),
        theme,
        directiveRegistry,
        innerLinkClick,
        innerFootnoteClick,
        mathRenderer,
        density,
        textMeasurer,
        inlineCodeTheme,
    ).annotated

    // Restyling reruns only when the built text, the theme or the reveal flag changes; both
    // branches apply the same background, so the highlighted area looks alike hidden or shown.
    val textToShow = remember(builtAnnotation, theme, revealed) {
        buildAnnotatedString {
            if (revealed) {
                // Revealed text keeps the colors from its inner spans and only gains the spoiler
                // background.
                withStyle(SpanStyle(background = theme.spoilerColor)) {
                    append(builtAnnotation)
                }
            } else {
                // Hidden: the text is drawn in the same color as its background.
                withStyle(SpanStyle(background = theme.spoilerColor, color = theme.spoilerColor)) {
                    append(builtAnnotation)
                }
            }
        }
    }

    BasicText(
        text = textToShow,
        modifier = Modifier.clickable {
            // Each click flips the flag, so a second click hides the text again.
            revealed = !revealed
        },
        style = theme.bodyStyle,
    )
}

@Composable
internal fun RubyTextContent(base: String, annotation: String, theme: MarkdownTheme) {
    // Centering lets the narrower of annotation and base sit over the middle of the wider one.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The annotation uses half the body size, so a 16sp body gives 8sp text on a 9.6sp line.
        BasicText(
            text = annotation,
            style = theme.bodyStyle.copy(
                fontSize = theme.bodyStyle.fontSize * 0.5f,
                lineHeight = theme.bodyStyle.fontSize * 0.6f,
            ),
        )
        // The base text keeps the body size with a 1.2× line height, 19.2sp for a 16sp body.
        BasicText(
            text = base,
            style = theme.bodyStyle.copy(lineHeight = theme.bodyStyle.fontSize * 1.2f),
        )
    }
}
