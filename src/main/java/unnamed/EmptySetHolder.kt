/*
 * Shared object that behaves as an empty set by delegating to emptySet().
 */
package unnamed

object EmptySetHolder : Set<Any?> by emptySet()
