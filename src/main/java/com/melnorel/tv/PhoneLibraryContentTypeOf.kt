/*
 * Adapts a per-item content-type function to index lookup; indexes outside items throw.
 */
package com.melnorel.tv

private class PhoneLibraryContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
