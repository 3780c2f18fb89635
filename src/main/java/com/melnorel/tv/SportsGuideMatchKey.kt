package com.melnorel.tv

// Maps a lazy list index to the key of the item at that index.
class SportsGuideMatchKey(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items; keys must be non-null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
