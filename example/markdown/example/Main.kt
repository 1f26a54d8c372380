/*
 * Reads the Markdown file named on the command line, builds a MarkdownConfig from flags and shows
 * it in a desktop window through the Markdown composable. Example keeps the visible text in
 * Compose state; with --stream a LaunchedEffect grows that text and clears the streaming flag when
 * done. ExampleTextToolbar is provided through LocalTextToolbar, so the selection code calls
 * showMenu and hide, which set observable state that Menu reads to place Copy and Select all
 * buttons. StdoutLogger is registered only under --lint, and badgePlugin is the only directive
 * plugin passed in.
 */
package markdown.example

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import directive.DirectivePlugin
import java.io.File
import kotlinx.coroutines.delay
import markdown.renderer.Markdown
import markdown.renderer.MarkdownConfig
import markdown.renderer.MarkdownTheme

/**
 * Shows a Markdown file in a window: `Main FILE [--stream] [--dark|--light] [--numbered] [--emoticons]
 * [--lint] [--no-scroll] [--compact]`. Link clicks print their href to standard output.
 */
fun main(args: Array<String>) {
    // The file is the first argument not starting with "--", so flags may come before or after it;
    // with none, error throws IllegalStateException carrying the usage text.
    val path = args.firstOrNull { !it.startsWith("--") }
        ?: error("usage: Main FILE [--stream] [--compact] [--dark|--light] [--numbered] [--emoticons] [--lint] [--no-scroll]")
    // Reads the whole file as UTF-8 before any window opens, so a missing file fails here.
    val text = File(path).readText()
    // Registers the logger only with --lint, the same flag that sets enableLinting below.
    if ("--lint" in args) logging.LogRegistry.install(StdoutLogger)
    // --compact only picks the preset; the copy below overrides four of its fields and keeps the
    // rest.
    val base = if ("--compact" in args) MarkdownConfig.COMPACT else MarkdownConfig.DEFAULT
    // The custom emoji map adds one shortcode, "example", mapped to a single glyph.
    val config = base.copy(
        customEmojiMap = mapOf("example" to "\uD83E\uDDEA"),
        enableAsciiEmoticons = "--emoticons" in args,
        enableLinting = "--lint" in args,
        enableHeadingNumbering = "--numbered" in args,
    )
    // The window's close request calls exitApplication, which ends the application block.
    application {
        Window(::exitApplication, rememberWindowState(width = 960.dp, height = 900.dp), title = File(path).name) {
            // --dark wins when both theme flags are given; neither gives null, and Example then
            // follows the system theme.
            val dark = if ("--dark" in args) true else if ("--light" in args) false else null
            Example(text, "--stream" in args, config, dark, enableScroll = "--no-scroll" !in args)
        }
    }
}

/** The one directive plugin: `:::badge{color="…"}` blocks and `:badge[label]` inline. */
val badgePlugin = DirectivePlugin("badge") { component ->
    val color = when (component.spec.attributes["color"]) {
        "green" -> Color(0xFF2DA44E)
        "red" -> Color(0xFFCF222E)
        else -> Color(0xFF0969DA)
    }
    Surface(color = color.copy(alpha = 0.15f), shape = RoundedCornerShape(6.dp)) {
        Box(Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) {
            val content = component.content
            if (content != null) content() else Text("badge", color = color)
        }
    }
}

@Composable
fun Example(text: String, stream: Boolean, config: MarkdownConfig, dark: Boolean?, enableScroll: Boolean) {
    // remember has no keys, so later changes to text or stream do not reset these states; in
    // stream mode the text starts empty.
    var shown by remember { mutableStateOf(if (stream) "" else text) }
    var streaming by remember { mutableStateOf(stream) }
    if (stream) {
        // Feeds the file in chunks of a few characters, then ends the stream.
        LaunchedEffect(Unit) {
            var end = 0
            while (end < text.length) {
                // For a 50-character file the shown prefix grows 24, 48, 50, and minOf keeps the
                // last end inside the text.
                end = minOf(text.length, end + 24)
                shown = text.substring(0, end)
                delay(40)
            }
            // Runs only after the last chunk and its delay, so Markdown sees isStreaming true for
            // every partial prefix; an empty file skips the loop and ends streaming at once.
            streaming = false
        }
    }
    val isDark = dark ?: isSystemInDarkTheme()
    val theme = MarkdownTheme.auto(isDarkTheme = isDark)
    // remember keeps one toolbar instance across recompositions, so its rect and callbacks
    // survive.
    val toolbar = remember { ExampleTextToolbar() }
    Box(Modifier.fillMaxSize().background(if (isDark) Color(0xFF0D1117) else Color.White)) {
        // Only the Markdown subtree sees this toolbar.
        CompositionLocalProvider(LocalTextToolbar provides toolbar) {
            Markdown(
                markdown = shown,
                modifier = Modifier.fillMaxSize().padding(16.dp),
                theme = theme,
                config = config,
                isStreaming = streaming,
                enableScroll = enableScroll,
                onLinkClick = { href -> println(href) },
                directivePlugins = listOf(badgePlugin),
            )
        }
        // Drawn after the provider in the same Box, so it paints over the Markdown and is offset
        // from the Box's top-left corner.
        toolbar.Menu()
    }
}

/** Desktop Compose has no text toolbar: this one shows Copy and Select all above the selection. */
class ExampleTextToolbar : TextToolbar {
    /**
     * Non-null exactly while the menu is shown; it is Compose state, so Menu recomposes when it
     * changes.
     */
    private var rect by mutableStateOf<Rect?>(null)
    private var onCopy: (() -> Unit)? = null
    private var onSelectAll: (() -> Unit)? = null

    override var status by mutableStateOf(TextToolbarStatus.Hidden)
        private set

    /**
     * Paste and cut callbacks are ignored; only copy and select all are kept.
     */
    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        onCopy = onCopyRequested
        onSelectAll = onSelectAllRequested
        this.rect = rect
        status = TextToolbarStatus.Shown
    }

    /**
     * The callbacks stay stored, but Menu draws nothing while rect is null.
     */
    override fun hide() {
        rect = null
        status = TextToolbarStatus.Hidden
    }

    @Composable
    fun Menu() {
        val at = rect ?: return
        // Places the menu 48 pixels above the selection's top, clamped at 0: a top of 200 gives
        // 152, a top of 30 gives 0.
        Surface(
            modifier = Modifier.offset { IntOffset(at.left.toInt(), (at.top.toInt() - 48).coerceAtLeast(0)) },
            shape = RoundedCornerShape(8.dp),
            shadowElevation = 4.dp,
        ) {
            Row {
                // Each button appears only when its callback is non-null; Copy also hides the
                // menu, while Select all leaves it open.
                onCopy?.let { copy -> TextButton(onClick = { copy(); hide() }) { Text("Copy") } }
                onSelectAll?.let { all -> TextButton(onClick = { all() }) { Text("Select all") } }
            }
        }
    }
}

/** Prints what the linter reports. */
private object StdoutLogger : logging.Logger {
    override fun debug(tag: String, message: String) = println("[$tag] $message")

    /**
     * Both levels print to standard output with the tag; warnings add a "warning:" prefix.
     */
    override fun warn(tag: String, message: String) = println("[$tag] warning: $message")
}
