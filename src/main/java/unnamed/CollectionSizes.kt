package unnamed

object CollectionSizes {
    /** Taille d'une collection, sinon 10 (capacité de départ d'une liste). */
    @JvmStatic
    fun sizeOrDefault(iterable: Iterable<*>): Int = if (iterable is Collection<*>) iterable.size else 10
}
