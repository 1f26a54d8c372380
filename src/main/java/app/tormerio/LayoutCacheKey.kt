package app.tormerio

class LayoutCacheKey(
    private val outerBounds: Bounds,
    private val innerBounds: Bounds,
    private val textStyle: StateHolder,
    private val contentBounds: Bounds,
    private val widthBits: Int,
    private val heightBits: Int,
    private val onLinkClick: StateHolder,
    private val onAltTextChange: StateHolder,
    private val onFocusChange: StateHolder,
    private val onSelectionChange: StateHolder,
) {
    // All fields are immutable, so the hash is computed once.
    private val cachedHash: Int = computeHash()

    /**
     * Compares all ten fields, the same set hashed in computeHash, so equal keys always have equal
     * hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LayoutCacheKey) return false

        return outerBounds == other.outerBounds &&
            innerBounds == other.innerBounds &&
            textStyle == other.textStyle &&
            contentBounds == other.contentBounds &&
            widthBits == other.widthBits &&
            heightBits == other.heightBits &&
            onLinkClick == other.onLinkClick &&
            onAltTextChange == other.onAltTextChange &&
            onFocusChange == other.onFocusChange &&
            onSelectionChange == other.onSelectionChange
    }

    /**
     * The hash is fixed at construction; this only holds while every field's own hashCode stays
     * stable.
     */
    override fun hashCode(): Int = cachedHash

    private fun computeHash(): Int {
        var hash = outerBounds.hashCode()
        hash = 31 * hash + innerBounds.hashCode()
        hash = 31 * hash + textStyle.hashCode()
        hash = 31 * hash + contentBounds.hashCode()
        // Width and height are raw float bit patterns, so they compare exactly rather than by
        // float equality.
        hash = 31 * hash + widthBits
        hash = 31 * hash + heightBits
        hash = 31 * hash + onLinkClick.hashCode()
        hash = 31 * hash + onAltTextChange.hashCode()
        hash = 31 * hash + onFocusChange.hashCode()
        hash = 31 * hash + onSelectionChange.hashCode()
        return hash
    }
}
