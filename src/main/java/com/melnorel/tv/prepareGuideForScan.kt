/*
 * Prepares a snapshot's sports guide for an id, stamped with the current epoch seconds.
 */
package com.melnorel.tv

internal fun prepareGuideForScan(
    id: String,
    updated: PlaylistSnapshot
): PreparedSportsGuide = SportsStartupIndex.prepare(id, updated, System.currentTimeMillis() / 1000L)
