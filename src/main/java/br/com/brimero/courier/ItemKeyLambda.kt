/*
 * Turns a per-item key function into an index-based one by looking the item up in items.
 */
package br.com.brimero.courier

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
