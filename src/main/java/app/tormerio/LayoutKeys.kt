package app.tormerio

/**
 * Key part that compares its value by equality.
 */
class Bounds private constructor(private val value: Any?) {
    override fun equals(other: Any?): Boolean = other is Bounds && value == other.value

    override fun hashCode(): Int = value.hashCode()

    companion object {
        fun from(value: Any?): Bounds = Bounds(value)
    }
}

/**
 * Key part that compares its value by identity.
 */
class IdentityKey private constructor(private val value: Any?) {
    override fun equals(other: Any?): Boolean = other is IdentityKey && value === other.value

    override fun hashCode(): Int = System.identityHashCode(value)

    companion object {
        fun from(value: Any?): IdentityKey = IdentityKey(value)
    }
}
