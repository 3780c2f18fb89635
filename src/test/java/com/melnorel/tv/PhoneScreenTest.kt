/*
 * Base for the screen tests: it holds an empty Compose rule, launches LfxPhoneActivity after
 * saving playlists, and offers helpers to poll for and read the screen. start must run before
 * phone() or any use of scenario, and closeScenario closes the activity after each test. until and
 * waitFor poll the Compose tree, while windows() and the SemanticsNode extensions read dialogs
 * that live in separate windows.
 */
package com.melnorel.tv

import android.app.Application
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.robolectric.util.ReflectionHelpers

/** What the phone tests share: starting LfxPhoneActivity on saved playlists and reading its Compose screen. */
abstract class PhoneScreenTest {
    /**
     * The rule launches no activity; ActivityScenario does that in start.
     */
    @get:Rule val compose = createEmptyComposeRule()
    protected val context = ApplicationProvider.getApplicationContext<Application>()
    protected val provider = TestHosts.provider
    protected var scenario: ActivityScenario<LfxPhoneActivity>? = null

    @After fun closeScenario() { scenario?.close() }

    protected fun start(vararg names: String) {
        // fold passes the list returned by each add into the next, so playlists are saved in the
        // order given.
        names.fold(emptyList<SavedPlaylist>()) { list, name -> PlaylistVault(context).add(list, name, TestHosts.login()) }
        // The provider is shared across tests, so its log is cleared before launch and only this
        // test's requests count.
        provider.requests().clear()
        scenario = ActivityScenario.launch(LfxPhoneActivity::class.java)
    }

    /**
     * onActivity runs the block before returning, so p is set by the time it is read.
     */
    protected fun phone(): PhoneLfx { lateinit var p: PhoneLfx; scenario!!.onActivity { p = it.phone }; return p }

    protected fun until(what: String, check: () -> Boolean) {
        // Up to 200 rounds, each waiting for idle and then sleeping 25 ms, which is at least 5 s
        // before it fails.
        repeat(200) { compose.waitForIdle(); if (check()) return; Thread.sleep(25) }
        throw AssertionError("Timed out waiting for $what")
    }

    /**
     * Counts matching nodes without asserting, so zero matches give false instead of a failure.
     */
    protected fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    protected fun waitFor(text: String, substring: Boolean = false) = until(text) { shown(text, substring) }

    /** The windows on screen, dialogs last. */
    protected fun windows(): List<View> =
        ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews")

    /**
     * Lists a node and all its descendants, parents before children.
     */
    protected fun SemanticsNode.nodes(): List<SemanticsNode> = listOf(this) + children.flatMap { it.nodes() }
    protected fun SemanticsNode.texts() = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
}
