/*
 * Returns null for every item, whatever its value or type.
 */
package com.melnorel.tv

private object PhoneSportsNullKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
