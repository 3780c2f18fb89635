/*
 * Turns a per-item key function into a lookup by index into the given list.
 */
package com.melnorel.tv

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
