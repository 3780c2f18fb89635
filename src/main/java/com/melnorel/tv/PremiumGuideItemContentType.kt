/*
 * Turns an item-level content-type function into an index lookup over a fixed list.
 */
package com.melnorel.tv

private class PremiumGuideItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
