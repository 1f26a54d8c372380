package textutil

/**
 * Characters that stick to an adjacent inline formula instead of being spaced from it.
 */
object MathCharacters {
    private const val ATTACHABLE = ",.;:!?)]}([{'\"，。；：！？、）】」』（【「『"

    fun isAttachable(c: Char): Boolean = ATTACHABLE.indexOf(c) >= 0
}
