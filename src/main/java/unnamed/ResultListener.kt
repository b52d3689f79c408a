package unnamed

/** Réponse à l'interface qui a appelé l'activité. */
interface ResultListener {
    fun success(value: Any?)

    fun error(message: String?)
}
