/*
 * Item key lambda that ignores its argument and always returns null.
 */
package com.melnorel.tv

object ManualEpgNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
