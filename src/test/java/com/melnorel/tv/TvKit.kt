package com.melnorel.tv

import android.app.Application
import android.app.Dialog
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** What the TV tests share: starting MainActivity, waiting, reading the screen and pressing keys. */
object TvKit {
    val context: Application get() = ApplicationProvider.getApplicationContext()

    fun idle(ms: Long = 0) = if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) else shadowOf(Looper.getMainLooper()).idle()

    /** Idles (advancing the clock by [advanceMs] each round) until [done], for up to [seconds] of real time. */
    fun until(seconds: Int = 10, advanceMs: Long = 0, done: () -> Boolean): Boolean {
        repeat(seconds * 20) {
            idle(advanceMs)
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    fun savePlaylist(name: String = "Demo", credentials: XtreamCredentials = TestHosts.login()): SavedPlaylist =
        PlaylistVault(context).let { it.add(it.read(), name, credentials).last() }

    private var started: ActivityController<MainActivity>? = null

    fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).also { started = it }

    /**
     * Ends the activity and runs its last frames. Compose's frame clock outlives a test in this JVM,
     * and a frame left pending when the looper is reset would stall the next test's screens.
     */
    fun stop() { started!!.pause().stop(); idle() }

    fun restart() { started!!.restart().resume(); idle() }

    fun finish() {
        started?.let { runCatching { it.pause().stop().destroy() } }
        started = null
        repeat(3) { idle(20) }
    }

    /** Starts on a saved playlist and waits until its channels are listed with their guide. */
    fun startBrowsing(): MainActivity {
        requestsBefore = TestHosts.provider.requests().size
        savePlaylist()
        val activity = start().get()
        check(until { activity.visibleChannels().isNotEmpty() && activity.epgLoaded.size >= 5 })
        return activity
    }

    fun roots(activity: MainActivity): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }

    fun nodes(view: View): List<SemanticsNode> = when (view) {
        is RootForTest -> flatten(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

    private fun nodeTexts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Every text on screen: visible TextViews and Compose texts, in the activity and its dialogs. */
    fun texts(activity: MainActivity): List<String> = roots(activity).flatMap { root ->
        views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() } + nodes(root).flatMap(::nodeTexts)
    }

    fun shows(activity: MainActivity, text: String) = texts(activity).any { text in it }

    /** Clicks the innermost clickable Compose node whose texts include [text]. */
    fun click(activity: MainActivity, text: String) {
        val node = roots(activity).flatMap(::nodes).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && flatten(it).any { n -> nodeTexts(n).any { t -> text in t } } }
            .minByOrNull { flatten(it).size } ?: error("Nothing clickable shows \"$text\"")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun key(activity: MainActivity, code: Int, action: Int? = null) {
        listOfNotNull(action).ifEmpty { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP) }.forEach {
            // Through the window's input stages, as a remote's key arrives, so arrows move focus.
            val root = View::class.java.getMethod("getViewRootImpl").invoke(activity.window.decorView)
            root.javaClass.getMethod("dispatchInputEvent", android.view.InputEvent::class.java).invoke(root, KeyEvent(it, code))
            idle()
        }
    }

    fun focusedText(activity: MainActivity): String? = activity.window.decorView.findFocus().let { focus ->
        (focus as? TextView)?.text?.toString() ?: ((focus as? ViewGroup)?.getChildAt(0) as? ViewGroup)?.let { views(it).filterIsInstance<TextView>().joinToString(" ") { v -> v.text } }
    }

    private var requestsBefore = 0

    /** Whether the provider was asked for that channel's stream since the app last started browsing. */
    fun streamRequested(id: Int) = TestHosts.provider.requests().drop(requestsBefore).any { "/live/demo/demo123/$id." in it }
}
