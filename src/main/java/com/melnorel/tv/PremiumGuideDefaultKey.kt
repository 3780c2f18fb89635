/*
 * A key function that returns null for every item it receives.
 */
package com.melnorel.tv

private object PremiumGuideDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
