/*
 * Adapts an item-based key lambda to an index, looking up items.
 */
package com.melnorel.tv

private class PhoneRootKeyFn(
    private val key: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
