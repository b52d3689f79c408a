/*
 * Iterable of the integers from start up to end exclusive; each iteration gets a fresh
 * RangeIterator.
 */
package unnamed

class IntSpan(private val start: Int, private val end: Int) : Iterable<Int> {
    override fun iterator(): RangeIterator = RangeIterator(start, end)
}
