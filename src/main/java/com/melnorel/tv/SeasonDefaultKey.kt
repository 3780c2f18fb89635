/*
 * Answers null for every item it is given, whatever the item.
 */
package com.melnorel.tv

internal object SeasonDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
