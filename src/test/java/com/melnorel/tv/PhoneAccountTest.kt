/*
 * Drives the phone app's Account and Premium pages and the account refresh at start against the
 * account host in TestHosts. LfxAccountApi is pointed at that host before each test and back at
 * the build's URL afterwards. Tests start the activity through PhoneScreenTest, tap and type
 * through Compose semantics, and wait for text. Server-side effects are read back from the host:
 * devices, revisions and sent codes. The rename dialog is driven by manual frames and by the
 * semantics helpers further down.
 */
package com.melnorel.tv

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The phone's Account and Premium pages (jobs 12, 13) and the account refresh at start (job 25), against the account stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port")
class PhoneAccountTest : PhoneScreenTest() {
    private val stand = TestHosts.account
    /**
     * A random eight-character part keeps each test's email unique on the shared host.
     */
    private val email = "viewer${UUID.randomUUID().toString().take(8)}@mail.test"

    @Before fun setUp() {
        // baseUrl is global state, so it is set before each test and restored after; without the
        // restore, later tests would keep using this host.
        LfxAccountApi.baseUrl = stand.baseUrl()
    }

    @After fun close() {
        LfxAccountApi.baseUrl = BuildConfig.LFX_LICENSE_URL
    }

    /** Signs this device in as another screen of the app would, before the phone app starts. */
    private fun signInBeforeStart(name: String) = runBlocking {
        // The sync gets its own IO scope, which is cancelled at the end so nothing from this
        // sign-in keeps running.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val account = LfxAccountSync(context, scope, { emptyList() }, { emptyList() }, LfxFavoritesStore(context)) {}
        // Pairing yields the device secret that the email-code steps use. The code is read from
        // the host's record of the last code sent, and poll must then report the sign-in as
        // complete.
        val secret = account.startPairing(name).getString("deviceSecret")
        account.requestEmailCode(email, secret)
        account.verifyEmailCode(stand.lastCode(email), secret)
        assertTrue(account.poll(secret))
        scope.cancel()
    }

    /**
     * Scrolls the node into view before clicking, since the pages scroll.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Fields are found by content description, not by visible text.
     */
    private fun type(label: String, value: String) = compose.onNodeWithContentDescription(label).performScrollTo().performTextInput(value)
    private fun clear(label: String) = compose.onNodeWithContentDescription(label).performTextClearance()

    @Test
    fun emailCodeSignInShowsTheAccountThenRenameSyncAndSignOutWork() {
        start()
        compose.onNodeWithText("Sign in").performClick()
        tap("Email me a sign-in code")
        // Tapping with an empty address shows the validation message.
        waitFor("Enter a valid email address.")
        type("Email address", "viewer@")
        tap("Email me a sign-in code")
        // A malformed address never reaches the code step, so the code field stays hidden.
        assertFalse(shown("Six-digit sign-in code"))
        clear("Email address")
        type("Email address", email)
        tap("Email me a sign-in code")
        waitFor("Check your email for a six-digit code.")
        val code = stand.lastCode(email)
        // Uses a six-digit code guaranteed to differ from the real one, so the wrong-code path
        // runs.
        type("Six-digit sign-in code", if (code == "000000") "111111" else "000000")
        tap("Sign in")
        waitFor("That code is not correct. Check your email and try again.")
        clear("Six-digit sign-in code")
        type("Six-digit sign-in code", code)
        tap("Sign in")
        waitFor("Free account")
        val device = LfxDeviceNames.defaultName()
        // The newly signed-in device is the only one of five allowed and appears under its default
        // name.
        assertTrue(shown(email) && shown("1 / 5 devices registered") && shown("$device · This device") && shown("This device: $device"))
        // Sync runs only for premium; the stand-in's free account gets the reason instead.
        assertTrue(shown("Premium activation required for syncing"))

        // The rename dialog's text field keeps Compose from reporting idle under Robolectric, so the
        // dialog is driven through its semantics while the main looper runs a bounded time.
        compose.mainClock.autoAdvance = false
        tap("Rename this device")
        // More than one window means the dialog has opened over the activity.
        frames { windows().size > 1 }
        // An empty name is refused inside the dialog, which stays open to show the message.
        dialog().setText("")
        dialog().click("Save")
        frames { "Enter a device name." in dialog().texts() }
        dialog().setText("Kitchen")
        dialog().click("Save")
        // Only the activity window remaining means the dialog has closed.
        frames { windows().size == 1 }
        // Clock control goes back to Compose before the ordinary waits resume.
        compose.mainClock.autoAdvance = true
        waitFor("This device: Kitchen")
        assertTrue(shown("Device name saved.") && shown("Kitchen · This device"))
        // The new name reached the server.
        assertEquals(listOf("Kitchen"), stand.devices(email).map { it["name"] })

        tap("Favourites sync · On")
        waitFor("Favourites sync · Off")
        assertTrue(shown("Favourites sync is off"))
        tap("Sync favourites now")
        waitFor("Premium activation required for syncing")
        tap("Favourites sync · Off")
        waitFor("Favourites sync · On")
        // Toggling sync off and on and a manual sync leave the server revision at zero for a free
        // account.
        assertEquals(0L, stand.revision(email))

        tap("Sign out of this phone")
        waitFor("Email me a sign-in code")
        // Sign-out clears the local session and removes this device from the server.
        assertFalse(phone().account.signedIn)
        assertTrue(stand.devices(email).isEmpty())
    }

    @Test
    fun privacyLinkOpensTheBrowserAndDeletionShowsItsQrCode() {
        start()
        compose.onNodeWithText("Sign in").performClick()
        tap("Privacy policy")
        val privacy = shadowOf(context).nextStartedActivity
        // The privacy link starts a VIEW intent for the policy page.
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("https://media-app.example/privacy.html", privacy.dataString)
        tap("Delete your LFX account")
        compose.waitForIdle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Delete your LFX account", shadowOf(dialog).title)
        // Finds the QR image among the dialog's views by content description and decodes its
        // pixels with ZXing. The decoded text must equal the deletion URL.
        val qr = views(dialog.window!!.decorView).filterIsInstance<ImageView>().single { it.contentDescription == "Account deletion request QR code" }
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals(LfxAccountHelp.DELETION_URL, read.text)
        // The positive button opens the same deletion URL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LfxAccountHelp.DELETION_URL, shadowOf(context).nextStartedActivity.dataString)
    }

    private fun frames(done: () -> Boolean) {
        // Each round advances the paused Compose clock 100 ms, runs the main looper and sleeps 20
        // ms. After 100 rounds (10 s of Compose time) the final assert fails the test if the
        // condition never held.
        repeat(100) { if (done()) return; compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(done())
    }


    /**
     * Takes the last window from windows(), finds the Compose root among its views and returns its
     * unmerged semantics root, which reaches the dialog's own nodes.
     */
    private fun dialog(): SemanticsNode =
        views(windows().last()).firstNotNullOf { it as? RootForTest }.semanticsOwner.unmergedRootSemanticsNode

    private fun SemanticsNode.setText(value: String) {
        // Invokes the SetText action of the first node that has one.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    }
    private fun SemanticsNode.click(label: String) {
        // Clicks the first clickable node whose texts include the label.
        nodes().first { SemanticsActions.OnClick in it.config && label in it.texts() }.config[SemanticsActions.OnClick].action!!()
    }

    /**
     * A view followed by all its descendants, depth first, parent before children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun premiumPageSignedOutAsksForSignInAndRefusesActivationCodes() {
        start()
        compose.onNodeWithText("Explore the player  ▷").performClick()
        waitFor("LFX PREMIUM")
        waitFor("Sign in to use your existing Premium, or enter an activation code. Website purchases are opening soon.")
        assertTrue(shown("Sign in with email"))
        // Signed out, no node containing Buy Premium exists at all.
        assertTrue(compose.onAllNodesWithText("Buy Premium", substring = true).fetchSemanticsNodes().isEmpty())
        tap("Refresh Premium access")
        waitFor("Sign in to your LFX account first.")
        tap("Enter activation code")
        // A lowercase, short code is refused as incomplete.
        type("LFX activation code", "lfx-ab12 cd34")
        tap("Activate Premium")
        waitFor("Enter the complete LFX activation code.")
        clear("LFX activation code")
        // A well-formed code that the server does not accept gives the general failure, and
        // premium stays off.
        type("LFX activation code", "LFX-ABCD-EFGH-JKLM-NPQR")
        tap("Activate Premium")
        waitFor("Could not activate. Check the code and your connection, then try again.")
        assertFalse(phone().policy.premium || phone().billing.active)
    }

    // The page is opened as the premium gate opens it, without navigate()'s own access refresh, so
    // the Play status check shows its answer alone.
    @Test
    fun premiumPageSignedInAsksTheServerAboutPurchasesAndFindsNoPremium() {
        signInBeforeStart("Living room")
        start()
        // onActivity runs the change on the main thread.
        scenario!!.onActivity { it.phone.page = "premium" }
        waitFor("Google Play purchases are opening soon. Your account is ready.")
        // Billing is tied to the signed-in account's id, and buying stays unavailable.
        assertEquals(phone().account.accountId, phone().billing.obfuscatedAccountId)
        assertFalse(phone().billing.canBuy)
        assertTrue(shown("Your LFX account"))
        tap("Refresh Premium access")
        waitFor("No active Premium found. Enter an activation code, or use the account that purchased Premium.")
        assertFalse(phone().policy.premium || phone().billing.active)
    }

    @Test
    fun signedInAppRefreshesTheAccountInTheBackgroundAtStart() {
        signInBeforeStart("Living room")
        // The device is renamed on the server before start, so the new name can only appear in the
        // app through the refresh at start.
        val token = LfxAccountVault(context).state.getString("token")
        LfxAccountApi.request("rename_device", token, JSONObject().put("name", "Bedroom"))
        start()
        until("the device list from the server") { phone().account.deviceProfile?.devices?.map { it.name } == listOf("Bedroom") }
        assertEquals("Premium activation required for syncing", phone().account.message)
        // Nothing was opened: the welcome page still shows.
        assertEquals("live", phone().page)
        // A later favourites change schedules the next refresh.
        LfxAccountApi.request("rename_device", token, JSONObject().put("name", "Den"))
        // Toggling a favourite must bring on another refresh, which picks up the second rename.
        scenario!!.onActivity { it.phone.favorites.toggle("p1", TvChannel(101, "News", "1", "", 101)) }
        until("the refresh after a favourites change") { phone().account.deviceProfile?.devices?.map { it.name } == listOf("Den") }
    }
}
