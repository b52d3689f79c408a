/*
 * Counts upward from next to an exclusive end, so a start at or past end gives no values. The
 * public hasNext field caches whether another value remains.
 */
package unnamed

class RangeIterator(private var next: Int, private val end: Int) : IntIterator() {
    @JvmField
    var hasNext: Boolean = next < end

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        if (!hasNext) throw NoSuchElementException()
        val value = next++
        hasNext = next < end
        return value
    }
}
