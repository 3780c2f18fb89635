/*
 * Key function that returns null whatever value it receives.
 */
package com.melnorel.tv

private object LfxRecordingsScreenNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
