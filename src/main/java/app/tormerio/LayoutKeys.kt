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
class StateHolder private constructor(private val value: Any?) {
    override fun equals(other: Any?): Boolean = other is StateHolder && value === other.value

    override fun hashCode(): Int = System.identityHashCode(value)

    companion object {
        fun from(value: Any?): StateHolder = StateHolder(value)
    }
}
