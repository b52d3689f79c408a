/*
 * Runnable that answers the listener once: with the error if there is one, otherwise with the
 * result, which may be null.
 */
package unnamed

class PostedTask(
    @Suppress("UNUSED_PARAMETER") kind: Int,
    private val listener: ResultListener,
    private val result: String?,
    private val error: String?,
) : Runnable {
    override fun run() {
        if (error != null) listener.error(error) else listener.success(result)
    }
}
