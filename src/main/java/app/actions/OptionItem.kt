/*
 * Spinner entry holding a value and JSON extras; toString returns name for display.
 */
package app.actions

import org.json.JSONObject

data class OptionItem(
    val name: String,
    val value: String,
    val extras: JSONObject,
) {
    override fun toString() = name
}
