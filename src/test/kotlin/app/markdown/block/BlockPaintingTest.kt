package app.markdown.block

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import app.markdown.highlight.highlightCode
import highlight.CodeTheme
import markdown.renderer.Markdown
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Jobs 1–7 through `Markdown(...)`: block kinds, extended blocks, tabs, math, code, diagrams. */
@OptIn(ExperimentalTestApi::class)
class BlockPaintingTest {

    private fun ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.countText(text: String) =
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun ComposeUiTest.countToggles(state: ToggleableState) =
        onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ToggleableState, state)).fetchSemanticsNodes().size

    @Test
    fun documentShowsEveryBasicBlockKind() = runComposeUiTest {
        val text = """
            |---
            |secret: front matter
            |---
            |# Title
            |
            |Some **bold** text.
            |
            |> Quoted words
            |
            |- [x] done task
            |- [ ] open task
            |
            || Left | Right |
            || :--- | ----: |
            || cell1 | cell2 |
            |
            |---
            |
            |<div>raw html block</div>
            |
            |    indented code line
        """.trimMargin()
        setContent { Markdown(text) }
        awaitText("Title")
        listOf("bold", "Quoted words", "done task", "cell2", "raw html block", "indented code line").forEach {
            assertEquals(1, countText(it), it)
        }
        assertEquals(1, countToggles(ToggleableState.On))
        assertEquals(1, countToggles(ToggleableState.Off))
        assertEquals(0, countText("front matter"))
    }

    @Test
    fun foldableAdmonitionFoldsAndUnfoldsAndAlertsShowTheirType() = runComposeUiTest {
        setContent { Markdown("??? note \"Details\"\n    Hidden body\n\n> [!TIP]\n> Tip body") }
        awaitText("Details")
        assertEquals(1, countText("Tip body"))
        onNodeWithText("Tip").assertExists()
        assertEquals(0, countText("Hidden body"))
        onNodeWithText("Details").performClick()
        awaitText("Hidden body")
        onNodeWithText("Details").performClick()
        waitForIdle()
        assertEquals(0, countText("Hidden body"))
    }

    @Test
    fun tabSetShowsFirstTabAndSwitchesOnClick() = runComposeUiTest {
        setContent { Markdown("=== \"One\"\n    First body\n\n=== \"Two\"\n    Second body") }
        awaitText("First body")
        assertEquals(0, countText("Second body"))
        onNodeWithText("Two").performClick()
        awaitText("Second body")
        assertEquals(0, countText("First body"))
    }

    @Test
    fun mathBlockIsTypesetCentredAndInvalidLatexShowsItsSource() = runComposeUiTest {
        setContent { Markdown("$$\n\\frac{a}{b}\n$$\n\nText\n\n$$\n\\notacommand{x\n$$") }
        awaitText("\\notacommand{x")
        val image = onNodeWithContentDescription("\\frac{a}{b}").getBoundsInRoot()
        val root = onRoot().getBoundsInRoot()
        assertEquals((root.left + root.right).value / 2, (image.left + image.right).value / 2, 1f)
    }

    @Test
    fun fencedCodeShowsTitleAndLineNumbersFromStartLine() = runComposeUiTest {
        setContent { Markdown("```kotlin title=\"Main.kt\" linenums=\"5\" hl_lines=\"2\"\nval a = 1\nval b = 2\n```") }
        awaitText("Main.kt")
        onNodeWithText("5").assertExists()
        onNodeWithText("6").assertExists()
        assertEquals(1, countText("val b = 2"))
    }

    @Test
    fun tokenizerColoursKeywordsStringsCommentsAndNumbers() {
        val theme = CodeTheme()
        val text = highlightCode("val s = \"x\" // note\nreturn 42", "kotlin", theme)
        fun colorOf(word: String): Color? {
            val at = text.text.indexOf(word)
            return text.spanStyles.firstOrNull { at >= it.start && at < it.end }?.item?.let(SpanStyle::color)
        }
        assertEquals(theme.keyword, colorOf("val"))
        assertEquals(theme.string, colorOf("\"x\""))
        assertEquals(theme.comment, colorOf("// note"))
        assertEquals(theme.keyword, colorOf("return"))
        assertEquals(theme.number, colorOf("42"))
    }

    @Test
    fun footnoteClickWithoutOwnScrollBringsTheDefinitionIntoView() = runComposeUiTest {
        val clicked = mutableListOf<String>()
        val filler = (1..30).joinToString("\n\n") { "Filler paragraph $it" }
        setContent {
            Column(Modifier.size(300.dp, 200.dp).verticalScroll(rememberScrollState())) {
                Markdown("See note[^far].\n\n$filler\n\n[^far]: Far definition", enableScroll = false, onLinkClick = { clicked += it })
            }
        }
        awaitText("Far definition")
        onNodeWithText("Far definition", substring = true).assertIsNotDisplayed()
        onNodeWithText("See note", substring = true).performFirstLinkClick()
        waitForIdle()
        onNodeWithText("Far definition", substring = true).assertIsDisplayed()
        assertEquals(emptyList<String>(), clicked)
    }

    @Test
    fun diagramShowsTheStandInAndAnIncompleteOneItsSource() = runComposeUiTest {
        setContent { Markdown("```mermaid\ngraph TD\nA-->B\n```\n\n```plantuml\n@startuml\nAlice -> Bob\n```") }
        awaitText("Mermaid diagram")
        assertEquals(1, countText("Alice -> Bob"))
        assertEquals(0, countText("PlantUml diagram"))
    }
}
