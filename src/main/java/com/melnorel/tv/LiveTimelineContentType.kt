package com.melnorel.tv

// Maps a timeline list index to the content type of the item at that index.
internal class LiveTimelineContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
