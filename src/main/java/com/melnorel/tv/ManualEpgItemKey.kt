/*
 * Maps a list index to the key of the channel there.
 */
package com.melnorel.tv

class ManualEpgItemKey(private val key: (TvChannel) -> Any, private val items: List<TvChannel>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
