/*
 * Maps an index to contentType of the list item at that position.
 */
package com.melnorel.tv

class PhoneLibraryGridContentTypeAt<Item>(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
