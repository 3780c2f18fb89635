package com.melnorel.tv

/* Default (null) content type for league filter items */
class LeagueItemsNullKey : Function1<String, Void?> {
    /**
     * Ignores the item, so every league item shares one null type.
     */
    override fun invoke(p1: String): Void? {
        return null
    }
}
