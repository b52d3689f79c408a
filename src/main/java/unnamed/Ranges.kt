package unnamed

object Ranges {
    /** Entiers de [start] inclus à [end] exclu. */
    @JvmStatic
    fun until(start: Int, end: Int): IntSpan = IntSpan(start, end)
}
