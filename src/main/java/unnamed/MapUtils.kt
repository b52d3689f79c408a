package unnamed

object MapUtils {
    /** Table qui garde l'ordre des entrées. */
    @JvmStatic
    fun mapOf(vararg entries: KeyValue): Map<Any?, Any?> = entries.associateTo(LinkedHashMap()) { it.key to it.value }
}
