package app.hash

/**
 * FNV-1a hash primitives over 64-bit values.
 */
object Fnv1a {
    /** Returns the initial FNV-1a offset basis. */
    fun offsetBasis(): Long = 1469598103934665603L

    /** Mixes one input value into the running hash state. */
    fun mix(hash: Long, value: Long): Long = (hash xor value) * 1099511628211L

    /** Hashes a sequence of values from the standard FNV-1a offset basis. */
    fun hashAll(vararg values: Long): Long {
        var hash = offsetBasis()
        for (value in values) {
            hash = mix(hash, value)
        }
        return hash
    }

    /** Hashes a string with stable UTF-16 code-unit mixing. */
    fun hashString(value: String, seed: Long = offsetBasis()): Long {
        // An empty string returns the seed unchanged.
        var hash = seed
        for (index in value.indices) {
            // Long multiplication wraps silently, giving the modulo 2^64 arithmetic FNV-1a needs;
            // surrogate pairs mix as two separate code units.
            hash = mix(hash, value[index].code.toLong())
        }
        return hash
    }
}
