package db

import org.commonmark.Extension
import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.footnotes.FootnotesExtension
import org.commonmark.ext.front.matter.YamlFrontMatterExtension
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.ext.ins.InsExtension
import org.commonmark.ext.task.list.items.TaskListItemsExtension

/** The commonmark extensions a dialect of Markdown parses with. */
interface MarkdownFlavour {
    fun extensions(): List<Extension>
}

/** GFM tables, strikethrough (`~~`, so `~` stays free for subscript), task lists, autolinks, footnotes, YAML front matter and `++ins++`. */
object DefaultFlavour : MarkdownFlavour {
    override fun extensions(): List<Extension> = listOf(
        TablesExtension.create(),
        StrikethroughExtension.builder().requireTwoTildes(true).build(),
        TaskListItemsExtension.create(),
        AutolinkExtension.create(),
        FootnotesExtension.create(),
        YamlFrontMatterExtension.create(),
        InsExtension.create(),
    )
}
