/*
 * Wraps a per-item key function as a lookup by position in items.
 */
package com.melnorel.tv

internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the item at index, then asks key for that item's key.
        return key(items[index])
    }
}
