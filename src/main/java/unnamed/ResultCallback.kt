/*
 * Callback with one method taking any value, so it can be written as a lambda.
 */
package unnamed

fun interface ResultCallback {
    fun invoke(value: Any?)
}
