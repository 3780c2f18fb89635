package com.melnorel.tv

// Default item key for the timeline list: none.
internal object LiveTimelineNullKey : (Any) -> Void? {
    /**
     * Returns null for every item and ignores its argument.
     */
    override fun invoke(item: Any): Void? = null
}
