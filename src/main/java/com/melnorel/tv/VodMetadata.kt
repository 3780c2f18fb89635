/*
 * Holds descriptive details as strings, including year, rating and duration.
 */
package com.melnorel.tv

data class VodMetadata(
    val description: String,
    val genre: String,
    val duration: String,
    val rating: String,
    val year: String,
    val cast: String,
    val director: String
)
