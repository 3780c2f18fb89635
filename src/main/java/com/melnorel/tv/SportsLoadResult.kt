/*
 * Loaded sports listings, or an error message when loading failed.
 */
package com.melnorel.tv

data class SportsLoadResult(val events: List<SportsListing> = emptyList(), val error: String? = null)
