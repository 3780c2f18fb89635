package com.melnorel.tv

// Default item key for the manual EPG list: none.
internal object ManualEpgNullKey : (Any) -> Void? {
    /**
     * Returns null for every item and ignores its argument.
     */
    override fun invoke(item: Any): Void? = null
}
