/*
 * Maps a list index to the content type of the channel at that position.
 */
package com.melnorel.tv

class ManualEpgDonorContentType(private val contentType: (TvChannel) -> Any?, private val items: List<TvChannel>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
