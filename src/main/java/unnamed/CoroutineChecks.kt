package unnamed

object CoroutineChecks {
    @JvmStatic
    fun fail(message: String) {
        throw IllegalStateException(message)
    }

    @JvmStatic
    fun failOnUnexpectedItem() {
        throw IllegalStateException("Élément inattendu dans le lot.")
    }
}
