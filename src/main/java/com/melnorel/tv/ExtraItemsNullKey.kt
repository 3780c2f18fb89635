package com.melnorel.tv

/* Default (null) content type for extra items */
class ExtraItemsNullKey : Function1<String, Void?> {
    /**
     * Ignores the item, so every extra item shares one null type.
     */
    override fun invoke(p1: String): Void? {
        return null
    }
}
