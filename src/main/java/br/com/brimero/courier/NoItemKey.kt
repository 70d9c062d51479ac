/*
 * A key function that returns null for every item.
 */
package br.com.brimero.courier

import org.json.JSONObject

internal object NoItemKey : (JSONObject) -> Any? {
    override fun invoke(item: JSONObject): Any? = null
}
