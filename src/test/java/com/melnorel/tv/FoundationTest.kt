/*
 * Covers small building blocks: the playlist vault's persistence and order, credential validation,
 * per-playlist category hiding, and that packaged resources resolve. Vault and preference checks
 * build new instances on the application context, so state is observed through what they stored.
 */
package com.melnorel.tv

import android.view.LayoutInflater
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun vaultKeepsPlaylistsInOrderAcrossInstances() {
        // Each vault is a new instance, so the read sees what earlier instances stored. add takes
        // the current list and returns it with the new playlist appended.
        val first = PlaylistVault(context).add(emptyList(), "Home", XtreamCredentials("http://a.test", "u", "p"))
        PlaylistVault(context).add(first, "Cabin", XtreamCredentials("http://b.test", "u2", "p2", m3u = true))
        val read = PlaylistVault(context).read()
        assertEquals(listOf("Home", "Cabin"), read.map { it.name })
        assertEquals(XtreamCredentials("http://b.test", "u2", "p2", m3u = true), read.last().credentials)
        // The two playlists must get distinct ids.
        assertEquals(2, read.map { it.id }.toSet().size)
    }

    @Test
    fun credentialsAreValidatedAndTheApiSuffixStripped() {
        // Returns the validation message, or null if validation passed.
        fun message(server: String) = runCatching { validateCredentials(XtreamCredentials(server, "u", "p")) }.exceptionOrNull()?.message
        assertEquals("Enter a server address beginning with https:// or http://", message(""))
        assertEquals("Enter a server address beginning with https:// or http://", message("ftp://host"))
        assertEquals("Enter the server address only", message("http://host/?x=1"))
        assertEquals("Enter your username and password", runCatching { validateCredentials(XtreamCredentials("http://host", " ", "p")) }.exceptionOrNull()?.message)
        // The returned credentials keep the port but drop the player_api.php path from the server.
        assertEquals("http://host:8080", validateCredentials(XtreamCredentials("http://host:8080/player_api.php", " u ", "p")).server)
    }

    @Test
    fun hiddenCategoryIsReportedPerPlaylistAndSection() {
        val prefs = LfxCategoryPreferences(context)
        // Hiding is keyed by playlist, section and category id together, so the same id stays
        // enabled in another section or playlist.
        prefs.setHidden("p1", "live", "7", true)
        assertFalse(prefs.enabled("p1", "live", "7"))
        assertTrue(prefs.enabled("p1", "movie", "7"))
        assertTrue(prefs.enabled("p2", "live", "7"))
        assertEquals(setOf("7"), prefs.hidden("p1", "live"))
        prefs.setHidden("p1", "live", "7", false)
        assertTrue(prefs.enabled("p1", "live", "7"))
    }

    @Test
    fun committedResourceIdsLoad() {
        assertNotNull(context.getDrawable(R.drawable.lfx_brand_logo))
        // Inflating without a parent checks that the layout's view id maps to a media3 PlayerView.
        val root = LayoutInflater.from(context).inflate(R.layout.lfx_live_preview_player, null)
        assertTrue(root.findViewById<android.view.View>(R.id.lfx_live_preview_player) is PlayerView)
    }
}
