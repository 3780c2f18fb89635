/*
 * Plain id-and-name pair, used for live, movie and series groups.
 */
package com.melnorel.tv

data class TvCategory(
    val id: String,
    val name: String,
)
