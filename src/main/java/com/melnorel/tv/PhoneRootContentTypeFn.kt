/*
 * Adapts an item-based content-type lambda to an index, looking up items.
 */
package com.melnorel.tv

private class PhoneRootContentTypeFn(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
