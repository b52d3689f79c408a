/*
 * Static helper that always throws an IllegalStateException with the given message.
 */
package unnamed

object CoroutineChecks {
    @JvmStatic
    fun fail(message: String) {
        throw IllegalStateException(message)
    }
}
