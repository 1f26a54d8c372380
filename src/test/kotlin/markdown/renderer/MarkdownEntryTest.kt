/*
 * Drives the Markdown composable end to end under the Compose UI test harness, covering link
 * clicks, footnote jumps, streaming, directive plugins, heading numbering, themes, scrolling,
 * images, emoji and linting. Most cases set content, wait up to ten seconds for a substring to
 * appear in the semantics tree, then count or measure the matching nodes. withLogger installs a
 * collecting Logger in LogRegistry for the length of one case and installs null again afterwards,
 * so log checks only see messages from that case.
 */
package markdown.renderer

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import directive.DirectiveInputTransformer
import directive.DirectivePlugin
import highlight.CodeTheme
import logging.LogRegistry
import logging.Logger
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** One test per job that runs through `Markdown(...)`. */
@OptIn(ExperimentalTestApi::class)
class MarkdownEntryTest {

    /**
     * Polls all nodes rather than one, so it succeeds as soon as any node holds the text as a
     * substring, and fails after 10 seconds.
     */
    private fun ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Zero means no composed node holds the text, which for a lazy list includes items scrolled
     * out of view.
     */
    private fun ComposeUiTest.countText(text: String) =
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /**
     * Top edge in root coordinates, ignoring clipping, used only to compare the vertical order of
     * text.
     */
    private fun ComposeUiTest.top(text: String) = onNodeWithText(text, substring = true).getUnclippedBoundsInRoot().top

    private fun <T> withLogger(block: (MutableList<String>) -> T): T {
        val logged = mutableListOf<String>()
        LogRegistry.install(object : Logger {
            // Both levels go into the same list and the tag is dropped, so callers match on
            // message text alone.
            override fun debug(tag: String, message: String) { logged += message }
            override fun warn(tag: String, message: String) { logged += message }
        })
        try {
            return block(logged)
        } finally {
            // Done in finally so a failing block does not leave its logger installed for later
            // cases.
            LogRegistry.install(null)
        }
    }

    @Test
    fun linkClickCallsOnLinkClickWithHref() = runComposeUiTest {
        val clicked = mutableListOf<String>()
        setContent { Markdown("[Docs](https://example.com/docs)", onLinkClick = { clicked += it }) }
        awaitText("Docs")
        // The first clickable node is taken to be the link.
        onAllNodes(hasClickAction()).onFirst().performClick()
        waitForIdle()
        assertEquals(listOf("https://example.com/docs"), clicked)
    }

    @Test
    fun footnoteReferenceJumpsToDefinitionAndBackLinkReturns() = runComposeUiTest {
        // Forty filler paragraphs push the footnote definition far below the 300 dp box, so it is
        // not composed until the jump.
        val filler = (1..40).joinToString("\n\n") { "Filler paragraph $it" }
        setContent {
            Box(Modifier.size(400.dp, 300.dp)) { Markdown("See the note[^n].\n\n$filler\n\n[^n]: Footnote body.") }
        }
        awaitText("See the note")
        assertEquals(0, countText("Footnote body"))
        // The first clickable node is the footnote reference; after the jump the referring
        // sentence must have left the composed area.
        onAllNodes(hasClickAction()).onFirst().performClick()
        awaitText("Footnote body")
        assertEquals(0, countText("See the note"))
        // The last clickable node is taken to be the back link inside the definition.
        onAllNodes(hasClickAction()).onLast().performClick()
        awaitText("See the note")
    }

    @Test
    fun streamingShowsEachStageWithoutSpinnerAndEndsInFullParse() = runComposeUiTest {
        // Held in mutable state so that appending text or ending the stream recomposes the
        // content.
        var text by mutableStateOf("# Title")
        var streaming by mutableStateOf(true)
        setContent { Markdown(text, isStreaming = streaming) }
        awaitText("Title")
        for (chunk in listOf("\n\nFirst paragraph", "\n\n- an item")) {
            text += chunk
            // Waits for each chunk's own text, with the list marker stripped from the item.
            awaitText(chunk.trim().removePrefix("- "))
            // No indeterminate progress indicator may appear while a chunk is being shown.
            onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertCountEquals(0)
        }
        text += "\n\nLast words"
        streaming = false
        awaitText("Last words")
        // After the stream ends and the text is fully parsed, the list item still appears exactly
        // once.
        assertEquals(1, countText("an item"))
    }

    @Test
    fun compactConfigCoalescesSmallAppendsAndEndsWithTheWholeText() = runComposeUiTest {
        var text by mutableStateOf("Start")
        var streaming by mutableStateOf(true)
        setContent { Markdown(text, isStreaming = streaming, config = MarkdownConfig.COMPACT) }
        awaitText("Start")
        "abcdefgh".forEach { text += it; waitForIdle() }
        // With the COMPACT config, none of the eight small appends is shown yet while streaming
        // continues.
        assertEquals(0, countText("Starta"))
        streaming = false
        // Ending the stream shows the whole accumulated text.
        awaitText("Startabcdefgh")
    }

    @Test
    fun directivesRenderThroughPluginsAndUnregisteredOnesFallBack() = runComposeUiTest {
        // The plugin shows its k attribute, so the block use and the inline use can be told apart.
        val badge = DirectivePlugin("badge") { Text("plugin:" + it.spec.attributes["k"]) }
        setContent {
            Markdown(
                ":::badge{k=\"block\"}\n:::\n\nInline :badge[x]{k=\"inline\"} and :nope[inline fallback].\n\n" +
                    ":::other{k=\"v\"}\nBody of other\n:::",
                directivePlugins = listOf(badge),
            )
        }
        awaitText("plugin:block")
        awaitText("plugin:inline")
        awaitText("inline fallback")
        awaitText("Body of other")
        // Only the two badge uses go through the plugin; the unregistered inline and block
        // directives show their own text instead.
        assertEquals(2, countText("plugin:"))
    }

    @Test
    fun transformerWithoutStreamingSupportFallsBackToFullParses() = withLogger { logged ->
        runComposeUiTest {
            // A transformer that does not support streaming still has its replacement applied, and
            // a message containing "falling back" is logged.
            val plugin = DirectivePlugin("x", DirectiveInputTransformer(supportsStreaming = false) {
                it.replace("TOKEN", "Replaced")
            }) {}
            setContent { Markdown("TOKEN text", isStreaming = true, directivePlugins = listOf(plugin)) }
            awaitText("Replaced text")
            assertTrue(logged.any { "falling back" in it })
        }
    }

    @Test
    fun headingNumberingNumbersHeadings() = runComposeUiTest {
        val text = "# Alpha\n\n## Beta\n\n## Gamma\n\n# Delta"
        setContent {
            Column {
                // Scrolling is off so that both documents can stack inside one Column.
                Markdown(text, config = MarkdownConfig(enableHeadingNumbering = true), enableScroll = false)
                Markdown("# Plain", enableScroll = false)
            }
        }
        awaitText("Plain")
        // Numbering counts per level: Delta is the second top-level heading, and Beta and Gamma
        // number under Alpha.
        awaitText("2 Delta")
        listOf("1 Alpha", "1.1 Beta", "1.2 Gamma").forEach { assertEquals(1, countText(it)) }
        // The second document has no numbering config, so its heading stays plain.
        assertEquals(0, countText("1 Plain"))
    }

    @Test
    fun themeVariantsAndOverridesReachTheRenderer() = runComposeUiTest {
        var seen: MarkdownTheme? = null
        var seenCode: CodeTheme? = null
        // The probe captures the composition locals as they are where directives render.
        val probe = DirectivePlugin("probe") {
            seen = LocalMarkdownTheme.current
            seenCode = LocalCodeTheme.current
        }
        var dark by mutableStateOf(false)
        setContent {
            Markdown(
                ":::probe\n:::",
                theme = MarkdownTheme.auto(isDarkTheme = dark).copy(linkColor = Color.Red),
                codeTheme = CodeTheme.dark(),
                directivePlugins = listOf(probe),
            )
        }
        waitUntil(timeoutMillis = 10_000) { seen != null }
        assertEquals(MarkdownTheme.empty().bodyStyle.color, seen!!.bodyStyle.color)
        // Switching the flag recomposes with the other auto variant; the wait below expects a new
        // body colour while the linkColor override is kept.
        dark = true
        waitUntil(timeoutMillis = 10_000) { seen!!.bodyStyle.color == MarkdownTheme.light().bodyStyle.color }
        assertEquals(Color.Red, seen!!.linkColor)
        // The code theme passed in reaches LocalCodeTheme unchanged.
        assertEquals(CodeTheme.dark(), seenCode)
    }

    @Test
    fun enableScrollChoosesLazyOrPlainColumnAroundHeaderAndFooter() = runComposeUiTest {
        var scroll by mutableStateOf(true)
        var text by mutableStateOf("Body text")
        // Created outside setContent so the case can drive the scroll position itself.
        val state = ScrollState(0)
        setContent {
            Markdown(text, enableScroll = scroll, scrollState = state, header = { Text("Header") }, footer = { Text("Footer") })
        }
        awaitText("Body text")
        assertTrue(top("Header") < top("Body text") && top("Body text") < top("Footer"))
        // A node with a scroll-to-index action shows the lazy list is in use.
        onAllNodes(hasScrollToIndexAction()).assertCountEquals(1)
        scroll = false
        waitForIdle()
        awaitText("Body text")
        // With scrolling off, no node is scrollable, so a plain column is used.
        onAllNodes(hasScrollAction()).assertCountEquals(0)
        assertTrue(top("Header") < top("Body text") && top("Body text") < top("Footer"))
        // The caller's scrollState moves the lazy column: scrolled far down, the footer replaces the header.
        text += (1..60).joinToString("") { "\n\nFiller $it" }
        scroll = true
        awaitText("Filler 1")
        // The sixty fillers push the footer out of the composed items.
        assertEquals(0, countText("Footer"))
        // scrollTo suspends, so it runs blocking on the idle UI thread; the target lies past any
        // content length here.
        runOnIdle { runBlocking { state.scrollTo(100_000) } }
        awaitText("Footer")
        assertEquals(0, countText("Header"))
    }

    @Test
    fun documentRendererRendersAPreParsedDocument() = runComposeUiTest {
        setContent {
            // The parsed document can be null before parsing finishes, hence the check before
            // rendering.
            val parsed = rememberStreamingDocument("# Pre-parsed\n\nSome text", isStreaming = false)
            // Renders the already parsed document directly, without going through Markdown.
            if (parsed != null) MarkdownDocumentRenderer(parsed.document)
        }
        awaitText("Pre-parsed")
        awaitText("Some text")
    }

    @Test
    fun imageContentReplacesImages() = runComposeUiTest {
        setContent {
            Markdown(
                "![A figure](figure.png)\n\nInline ![icon](icon.png) image",
                imageContent = { data, _ -> Text("image:" + data.url) },
            )
        }
        awaitText("image:figure.png")
        awaitText("image:icon.png")
    }

    @Test
    fun defaultImageGivenOnlyAHeightKeepsItsAspectRatio() = runComposeUiTest {
        val file = File.createTempFile("wide", ".png").apply { deleteOnExit() }
        // A 400 by 100 image gives a 4:1 aspect ratio.
        ImageIO.write(BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", file)
        // Only the height is set to 50; the width is left for the image to derive.
        setContent { Markdown("![wide](${file.path})", imageContent = { data, m -> DefaultMarkdownImage(data.copy(height = 50), m) }) }
        // Waits for a non-zero height, meaning the image has loaded and been laid out.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription("wide").fetchSemanticsNodes().any { it.size.height > 0 } }
        val size = onNodeWithContentDescription("wide").fetchSemanticsNode().size
        // The ratio should stay near 4 within 0.1, whatever the pixel density.
        assertEquals(4f, size.width.toFloat() / size.height, 0.1f)
    }

    @Test
    fun customEmojiAndAsciiEmoticonsFollowTheConfig() = runComposeUiTest {
        // Maps the party shortcode to an escaped emoji string.
        val emoji = mapOf("party" to "\uD83C\uDF89")
        setContent {
            Column {
                Markdown(
                    "A :party: :)",
                    config = MarkdownConfig(customEmojiMap = emoji, enableAsciiEmoticons = true),
                    enableScroll = false,
                )
                Markdown("B :party: :)", enableScroll = false)
            }
        }
        // Without the config, the second document keeps its shortcode literal.
        awaitText("B :party:")
        awaitText("\uD83C\uDF89")
        // Only the first document converts, so the emoji appears once and the emoticon text
        // survives only in the second.
        assertEquals(1, countText("\uD83C\uDF89"))
        assertEquals(1, countText(":)"))
    }

    @Test
    fun lintingReachesTheParserAndReportsThroughLogRegistry() = withLogger { logged ->
        runComposeUiTest {
            var lint by mutableStateOf(false)
            // The jump from a level one to a level four heading is what linting reports.
            val text = "# Top\n\n#### Skipped levels"
            setContent { Markdown(text, config = MarkdownConfig(enableLinting = lint)) }
            awaitText("Skipped levels")
            // With linting off, the same text logs nothing.
            assertTrue(logged.isEmpty())
            lint = true
            // Turning linting on through the config reaches the parser and makes it log.
            waitUntil(timeoutMillis = 10_000) { logged.isNotEmpty() }
        }
    }
}
