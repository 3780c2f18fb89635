/*
 * Bounds-checks the index against items and gives every poster the null content type.
 */
package com.melnorel.tv

internal class PosterContentType(
    private val items: List<VodTitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
