/*
 * Adapts a per-item key function to a lookup by index into items.
 */
package com.melnorel.tv

private class PhoneLibraryKeyOf(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = key(items[i])
}
