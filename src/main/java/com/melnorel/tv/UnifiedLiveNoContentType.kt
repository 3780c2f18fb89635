/*
 * A content type function that returns null for every channel.
 */
package com.melnorel.tv

private object UnifiedLiveNoContentType : (UnifiedLiveChannel) -> Any? {
    override fun invoke(channel: UnifiedLiveChannel): Any? = null
}
