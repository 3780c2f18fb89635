/*
 * Key function that returns null for any item it receives.
 */
package com.melnorel.tv

private object PhoneRootDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
