/*
 * Turns an item-based content-type lambda into an index-based one via items[index].
 */
package com.melnorel.tv

private class PhoneSportsItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
