/*
 * A key function that returns null for every item it is given.
 */
package br.com.brimero.courier

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
