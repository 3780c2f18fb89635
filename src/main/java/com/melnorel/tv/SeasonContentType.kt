/*
 * Maps a list index to the content type that the caller's function gives for the season number at
 * that index.
 */
package com.melnorel.tv

internal class SeasonContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
