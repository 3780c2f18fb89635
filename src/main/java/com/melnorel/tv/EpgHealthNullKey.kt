/*
 * A key function that returns null for every item it is given.
 */
package com.melnorel.tv

object EpgHealthNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
