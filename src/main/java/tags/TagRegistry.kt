package tags

/** How a raw inline HTML tag behaves in inline normalization. */
enum class TagKind {
    HIDDEN,
    OPENING,
    LEAF,
    CLOSING,
    TEXT,
    FRAGMENT,
    OTHER,
}

/** A classified tag: its base [name] (without `/`) and its [kind]. */
data class TagInfo(val name: String?, val kind: TagKind)

/** Tag names that never take a closing tag. */
object TagSet {
    private val VOID = setOf("br", "hr", "img", "wbr", "input", "meta", "link", "area", "base", "col", "embed", "source", "track")

    fun isVoid(name: String): Boolean = name.lowercase() in VOID
}

/** Classifies the inline HTML tags the renderer understands; unknown tags give null. */
object TagRegistry {
    /** Paired tags that format their content. */
    val FORMATTING = setOf("b", "strong", "i", "em", "u", "ins", "s", "del", "strike", "mark", "sub", "sup", "kbd", "code", "span")

    /** [tagName] as in ast.HtmlTagNode: `b`, `/b`, `br`, `!--`. */
    fun find(tagName: String): TagInfo? {
        val name = tagName.lowercase()
        return when {
            name == "!--" -> TagInfo(name, TagKind.HIDDEN)
            name.startsWith("/") && name.drop(1) in FORMATTING -> TagInfo(name.drop(1), TagKind.CLOSING)
            name.startsWith("/") && name.drop(1) == "br" -> TagInfo("br", TagKind.CLOSING)
            name in FORMATTING -> TagInfo(name, TagKind.OPENING)
            name == "br" || name == "wbr" -> TagInfo(name, TagKind.LEAF)
            else -> null
        }
    }
}
