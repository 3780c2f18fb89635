/*
 * Turns an item-level key function into an index lookup over a fixed list.
 */
package com.melnorel.tv

private class PremiumGuideItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
