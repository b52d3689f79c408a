package unnamed

class BatchAppender(private val items: List<Any?>, private val output: ArrayList<Any?>) {
    suspend operator fun invoke(initial: Any?): Any? {
        for (item in items) {
            if (item != null) {
                CoroutineChecks.failOnUnexpectedItem()
                return null
            }
            // Only null entries get this far, and stepping on them fails with a NullPointerException.
            item!!
        }
        // Reached only when items is empty, because the first entry always ends the loop.
        return initial
    }
}
