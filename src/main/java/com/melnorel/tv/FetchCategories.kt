/*
 * Fetches the category list from an Xtream client, returning it unchanged.
 */
package com.melnorel.tv

private suspend fun fetchCategories(client: XtreamClient): List<TvCategory> = client.categories()
