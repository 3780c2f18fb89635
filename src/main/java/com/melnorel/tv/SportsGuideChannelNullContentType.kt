/*
 * Content-type function that returns null for every item it receives.
 */
package com.melnorel.tv

object SportsGuideChannelNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
