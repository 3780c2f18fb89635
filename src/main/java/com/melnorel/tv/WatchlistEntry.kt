/*
 * Pairs a VOD title with the id of the playlist holding it.
 */
package com.melnorel.tv

data class WatchlistEntry(val playlistId: String, val title: VodTitle)
