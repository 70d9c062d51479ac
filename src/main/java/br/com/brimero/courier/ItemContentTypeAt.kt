/*
 * Turns a content-type function into a per-index lookup, which throws for an out-of-range index.
 */
package br.com.brimero.courier

import org.json.JSONObject

internal class ItemContentTypeAt(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
