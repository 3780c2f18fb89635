/*
 * Maps a list index to a content type by applying the function to the item at that index.
 */
package com.melnorel.tv

class PhonePortraitContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any?{
    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
