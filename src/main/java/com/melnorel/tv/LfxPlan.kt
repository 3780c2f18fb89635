/*
 * Holds plan constants: a product identifier, playlist and device limits, and a price.
 */
package com.melnorel.tv

object LfxPlan {
    const val LIFETIME_PRODUCT_ID = "lfx_premium_lifetime"
    const val FREE_PLAYLIST_LIMIT = 1
    const val PREMIUM_INCLUDED_DEVICES = 5
    const val PREMIUM_USD = 25
}
