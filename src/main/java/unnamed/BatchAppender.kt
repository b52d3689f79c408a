/*
 * Each call appends every stored item to the shared output list, then returns its argument
 * unchanged.
 */
package unnamed

class BatchAppender(private val items: List<Any?>, private val output: ArrayList<Any?>) {
    suspend operator fun invoke(initial: Any?): Any? {
        for (item in items) {
            output.add(item)
        }
        return initial
    }
}
