package br.com.brimero.courier

/**
 * Turns a per-item content-type function into an index-based one; an out-of-range index throws
 * from the list lookup.
 */
internal class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
