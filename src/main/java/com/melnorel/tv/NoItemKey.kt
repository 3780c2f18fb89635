/*
 * Key function that ignores its argument and always returns null.
 */
package com.melnorel.tv

private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
