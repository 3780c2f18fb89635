/*
 * Bundles a title with a URL and an extension string.
 */
package com.melnorel.tv

data class VodPlayback(
    val title: String,
    val url: String,
    val extension: String
)
