package com.melnorel.tv

// Maps a manual EPG list index to the key of the item at that index.
internal class ManualEpgItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
