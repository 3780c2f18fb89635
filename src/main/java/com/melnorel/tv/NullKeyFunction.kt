/*
 * Key function that returns null for every item, whatever it is.
 */
package com.melnorel.tv

internal object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
