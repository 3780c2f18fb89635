/*
 * Enumerates ten premium features, each paired with a readable label; the declaration order sets
 * values() and ordinal.
 */
package com.melnorel.tv

enum class LfxPremiumFeature(val label: String) {
    MOVIES_SERIES("Movies and Series"),
    SPORTS("Sports Hub"),
    PLAYLISTS("Multiple playlists"),
    FAVORITES("Favourites"),
    LIVE_PREVIEW("Live TV preview"),
    SETTINGS("Settings"),
    PLAYBACK_TOOLS("Advanced playback controls"),
    SPLIT_SCREEN("Split screen"),
    RECORDINGS("Recordings"),
    PERSONALIZATION("Advanced personalization")
}
