package com.melnorel.tv

class ItemContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Turns a per-item content type into a per-index one. The index must be within items.
        return contentType(items[i])
    }
}
