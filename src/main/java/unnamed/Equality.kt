/*
 * Java-callable equality that follows Kotlin's ==, so two nulls compare equal.
 */
package unnamed

object Equality {
    @JvmStatic
    fun areEqual(first: Any?, second: Any?): Boolean = first == second
}
