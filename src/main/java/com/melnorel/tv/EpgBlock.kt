/*
 * Holds one guide programme: title, description, and its start and end times.
 */
package com.melnorel.tv

internal data class EpgBlock(
    val title: String,
    val start: Long,
    val end: Long,
    val description: String
)
