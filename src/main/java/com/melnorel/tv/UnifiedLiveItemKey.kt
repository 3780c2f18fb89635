/*
 * Turns a per-channel key function into an index lookup over items.
 */
package com.melnorel.tv

private class UnifiedLiveItemKey(
    private val key: (UnifiedLiveChannel) -> Any,
    private val items: List<UnifiedLiveChannel>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
