/*
 * Live categories come from the cache when it has some, else from the server; other kinds come
 * from the VOD library.
 */
package com.melnorel.tv

internal suspend fun NativeTvNavigationActivity.loadCategoryGroups(kind: String, profile: SavedPlaylist): List<TvCategory> =
    if (kind == "live") cache.peek(profile.id)?.categories?.takeIf { it.isNotEmpty() } ?: XtreamClient(profile.credentials).categories()
    else vodLibrary.categories(profile, kind)
