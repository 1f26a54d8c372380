package logging

/** Receives the library's diagnostics. */
interface Logger {
    fun debug(tag: String, message: String)

    fun warn(tag: String, message: String)
}

/** Holds the installed [Logger]; nothing is installed by default. */
object LogRegistry {
    @Volatile
    private var logger: Logger? = null

    fun current(): Logger? = logger

    /** Installs [logger] (null removes it). */
    fun install(logger: Logger?) {
        this.logger = logger
    }
}
