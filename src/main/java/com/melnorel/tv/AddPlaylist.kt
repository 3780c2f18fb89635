/*
 * Validates the new connection details and authenticates before anything is saved. It then appends
 * the playlist to the vault, selects it, stores its subscription, schedules expiry reminders and
 * loads the live page.
 */
package com.melnorel.tv

import java.util.concurrent.CancellationException

internal suspend fun PhoneLfx.addPlaylist(server: String, user: String, password: String, m3u: Boolean, name: String) { try {
    val newCredentials = validateCredentials(XtreamCredentials(server, user, password, m3u)); val client = XtreamClient(newCredentials); val subscription = client.authenticate(); profiles = vault.add(profiles, name, newCredentials); profile = profiles.last(); XtreamSubscriptionStore(activity).save(profile!!.id, subscription); LfxExpiryReminders(activity).schedule(profile!!); page = "live"; message = ""; load()
} catch (e: CancellationException) {
    // Cancellation is rethrown rather than shown as a connection error, and busy is still cleared.
    throw e
} catch (e: Exception) { message = e.message ?: "Connection failed. Check the details." } finally { busy = false } }
