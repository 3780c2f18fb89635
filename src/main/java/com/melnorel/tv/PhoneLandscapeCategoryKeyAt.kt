/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.melnorel.tv

class PhoneLandscapeCategoryKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any?{
    override fun invoke(it: Int): Any? {
        return key(items[it])
    }
}
