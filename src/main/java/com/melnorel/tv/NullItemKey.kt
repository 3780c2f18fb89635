/*
 * Key function that ignores its item and always returns null.
 */
package com.melnorel.tv

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
