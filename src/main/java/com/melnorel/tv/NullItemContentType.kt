/*
 * Content-type function that ignores its item and always returns null.
 */
package com.melnorel.tv

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
