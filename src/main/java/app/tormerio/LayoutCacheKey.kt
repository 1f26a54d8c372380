/*
 * Bundles the inputs that shape a layout into one hashable key: three Bounds values, four
 * IdentityKey values, and density and font scale as raw Int bits. Equality needs all ten fields to
 * match. The hash is computed once at construction from the same fields, so equal keys always
 * share a hash.
 */
package app.tormerio

class LayoutCacheKey(
    private val theme: Bounds,
    private val codeTheme: Bounds,
    private val directiveRegistry: IdentityKey,
    private val config: Bounds,
    private val densityBits: Int,
    private val fontScaleBits: Int,
    private val textMeasurer: IdentityKey,
    private val mathRenderer: IdentityKey,
    private val onLinkClick: IdentityKey,
    private val onFootnoteClick: IdentityKey,
) {
    // All fields are immutable, so the hash is computed once.
    private val cachedHash: Int = computeHash()

    /**
     * Same reference is equal at once. Any non-LayoutCacheKey, including null, is unequal.
     * Otherwise the fields are compared in declaration order with ==, and the check stops at the
     * first mismatch.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LayoutCacheKey) return false

        return theme == other.theme &&
            codeTheme == other.codeTheme &&
            directiveRegistry == other.directiveRegistry &&
            config == other.config &&
            densityBits == other.densityBits &&
            fontScaleBits == other.fontScaleBits &&
            textMeasurer == other.textMeasurer &&
            mathRenderer == other.mathRenderer &&
            onLinkClick == other.onLinkClick &&
            onFootnoteClick == other.onFootnoteClick
    }

    override fun hashCode(): Int = cachedHash

    /**
     * Folds the fields in the same order as equals, multiplying the running value by 31 each step;
     * Int overflow wraps silently rather than failing.
     */
    private fun computeHash(): Int {
        var hash = theme.hashCode()
        hash = 31 * hash + codeTheme.hashCode()
        hash = 31 * hash + directiveRegistry.hashCode()
        hash = 31 * hash + config.hashCode()
        // Density and font scale are raw float bit patterns, so they compare exactly rather than by
        // float equality.
        hash = 31 * hash + densityBits
        hash = 31 * hash + fontScaleBits
        hash = 31 * hash + textMeasurer.hashCode()
        hash = 31 * hash + mathRenderer.hashCode()
        hash = 31 * hash + onLinkClick.hashCode()
        hash = 31 * hash + onFootnoteClick.hashCode()
        return hash
    }
}
