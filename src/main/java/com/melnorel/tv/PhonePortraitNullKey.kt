/*
 * Ignores its argument and returns null for every input.
 */
package com.melnorel.tv

object PhonePortraitNullKey : (Any?) -> Nothing? {
    override fun invoke(
        it: Any?
    ): Nothing? {
        return null
    }
}
