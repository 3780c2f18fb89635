/*
 * Turns a grid index into the key that the caller's function derives from the index and its title.
 */
package com.melnorel.tv

internal class PosterItemKey(
    private val key: (Int, VodTitle) -> Any,
    private val items: List<VodTitle>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
