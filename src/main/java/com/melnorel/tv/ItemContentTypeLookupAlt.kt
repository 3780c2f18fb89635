/*
 * Turns an item content-type function into a lookup by list index.
 */
package com.melnorel.tv

internal class ItemContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must fall within items, because the item is read before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
