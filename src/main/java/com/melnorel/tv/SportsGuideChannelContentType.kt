package com.melnorel.tv

// Maps a lazy list index to the content type of the item at that index.
class SportsGuideChannelContentType(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * Index must lie within items; unlike keys, a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
