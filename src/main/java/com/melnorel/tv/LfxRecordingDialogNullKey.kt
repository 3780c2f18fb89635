/*
 * Key function that returns null whatever value it receives.
 */
package com.melnorel.tv

private object LfxRecordingDialogNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
