package com.melnorel.tv

// Maps a list index to the key of the item at that index.
internal class ItemKeySelector(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
