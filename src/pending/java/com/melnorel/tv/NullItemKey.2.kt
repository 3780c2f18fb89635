package com.melnorel.tv

// Default content type: every item maps to null.
internal object NullItemKey : (Any) -> Any? {
    /**
     * Ignores the item, so all items share one null content type.
     */
    override fun invoke(value: Any): Any? = null
}
