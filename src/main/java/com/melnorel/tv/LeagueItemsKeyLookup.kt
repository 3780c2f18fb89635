package com.melnorel.tv

/* Maps an item index to the key of the item at that position. */
class LeagueItemsKeyLookup(
    private val key: Function1<String, Any?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    /**
     * Index must lie within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
