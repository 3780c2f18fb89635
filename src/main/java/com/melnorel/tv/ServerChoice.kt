/*
 * Immutable value pairing a title with a URL; equality compares both fields.
 */
package com.melnorel.tv

data class ServerChoice(val title: String, val url: String)
