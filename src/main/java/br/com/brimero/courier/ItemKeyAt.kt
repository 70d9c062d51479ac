/*
 * Turns an item key function into a per-index key by looking up items.
 */
package br.com.brimero.courier

import org.json.JSONObject

internal class ItemKeyAt(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
