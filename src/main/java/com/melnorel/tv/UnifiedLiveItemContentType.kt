/*
 * Turns a per-channel content type function into an index lookup over items.
 */
package com.melnorel.tv

private class UnifiedLiveItemContentType(
    private val contentType: (UnifiedLiveChannel) -> Any?,
    private val items: List<UnifiedLiveChannel>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
