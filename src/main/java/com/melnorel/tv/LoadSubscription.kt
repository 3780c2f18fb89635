/*
 * Fetches subscription details with a new client built from the profile's credentials.
 */
package com.melnorel.tv

internal suspend fun loadSubscription(profile: SavedPlaylist) = XtreamClient(profile.credentials).subscription()
