/*
 * Fetches channels with a new client built from the profile's credentials.
 */
package com.melnorel.tv

internal suspend fun loadFavoriteChannels(profile: SavedPlaylist) = XtreamClient(profile.credentials).channels()
