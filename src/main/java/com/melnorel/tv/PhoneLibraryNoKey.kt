/*
 * Key function that returns null for whatever item it receives.
 */
package com.melnorel.tv

private val PhoneLibraryNoKey: (Any?) -> Any? = { null }
