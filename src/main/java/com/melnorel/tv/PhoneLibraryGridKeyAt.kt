/*
 * Maps an index to the key of the item at that position.
 */
package com.melnorel.tv

class PhoneLibraryGridKeyAt<Item>(
    private val key: (Item) -> Any,
    private val items: List<Item>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
