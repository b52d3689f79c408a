/*
 * Enum that exposes the integer flag of Kotlin's IGNORE_CASE regex option.
 */
package unnamed

enum class RegexFlag(private val option: RegexOption) {
    IGNORE_CASE(RegexOption.IGNORE_CASE);

    fun value(): Int = option.value
}
