package com.melnorel.tv

/* Default (null) content type for sport filter items */
class SportsItemsNullKey : Function1<String, Void?> {
    /**
     * Ignores the item, so every sport item shares one null type.
     */
    override fun invoke(p1: String): Void? {
        return null
    }
}
