/*
 * Prepares a snapshot's sports guide under the profile's id, using the current epoch seconds.
 */
package com.melnorel.tv

internal fun prepareUpdatedGuide(
    profile: SavedPlaylist,
    snapshot: PlaylistSnapshot
): PreparedSportsGuide = SportsStartupIndex.prepare(
    profile.id,
    snapshot,
    System.currentTimeMillis() / 1000L
)
