package com.melnorel.tv

object NullItemKey : (Any?) -> Any? {
    /**
     * Maps every item to null, whatever the item is.
     */
    override fun invoke(item: Any?): Any? = null
}
