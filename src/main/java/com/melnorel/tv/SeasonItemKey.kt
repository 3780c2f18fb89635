/*
 * Turns a list index into the key that the caller's function derives from the season number at
 * that index.
 */
package com.melnorel.tv

internal class SeasonItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
