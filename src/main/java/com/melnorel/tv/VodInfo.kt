/*
 * Fetches a title's metadata from the provider using the playlist's credentials.
 */
package com.melnorel.tv

suspend fun NativeTvNavigationActivity.vodInfo(playlist: SavedPlaylist, title: VodTitle): VodMetadata =
    XtreamClient(playlist.credentials).vodMetadata(title)
