package com.melnorel.tv

/**
 * Same index-to-content-type mapping as the donor list, over this list's items.
 */
class ManualEpgTargetContentType(private val contentType: (TvChannel) -> Any?, private val items: List<TvChannel>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
