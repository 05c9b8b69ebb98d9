/*
 * Equality uses both strings, but toString returns only first.
 */
package app.actions

data class StringPair(val first: String, val second: String) {
    override fun toString(): String = first
}
