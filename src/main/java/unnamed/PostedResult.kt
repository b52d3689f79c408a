/*
 * Runnable that passes a fixed value to the listener's success when it runs.
 */
package unnamed

class PostedResult(
    private val listener: ResultListener,
    @Suppress("UNUSED_PARAMETER") kind: Int,
    private val value: Any?,
) : Runnable {
    override fun run() {
        listener.success(value)
    }
}
