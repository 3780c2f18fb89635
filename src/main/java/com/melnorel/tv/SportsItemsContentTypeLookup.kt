package com.melnorel.tv

/* Maps an item index to the content type of the item at that position. */
class SportsItemsContentTypeLookup(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    /**
     * Index must lie within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
