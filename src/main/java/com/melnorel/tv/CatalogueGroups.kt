/*
 * Forwards to the client's categories call, returning whatever it yields.
 */
package com.melnorel.tv

suspend fun catalogueGroups(client: XtreamClient) = client.categories()
