/*
 * Robolectric tests that drive LfxAccountSync and its related classes against the host in
 * TestHosts.account; each test points LfxAccountApi at it, and reset restores the build's URL. A
 * shared account is built over one playlist and four channels. Its profiles lambda first runs the
 * beforeProfiles hook, which lets a test act in the middle of a sync. Helpers sign in through the
 * email-code flow, wait on the main looper, and register a second device that pushes favourite
 * changes through raw API requests. The tests cover sign-in, a free account's refresh, rename and
 * sign-out, refused activation, a favourite sync after a conflict, billing without a store, lease
 * signature checks, and sync identities.
 */
package com.melnorel.tv

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The scope is cancelled in reset.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val playlist = SavedPlaylist("p1", "Home", XtreamCredentials("http://iptv.test:80/", "demo", "pw"))
    /**
     * Four channels, ids 101 to 104, all in category "1".
     */
    private val channels = (101..104).map { TvChannel(it, "Channel $it", "1", "", it) }
    private val favorites = LfxFavoritesStore(context)
    /**
     * Runs each time the account reads its profiles; it does nothing unless a test replaces it.
     */
    private var beforeProfiles: () -> Unit = {}
    private val account = LfxAccountSync(context, scope, { beforeProfiles(); listOf(playlist) }, { channels }, favorites) {}
    private val stand = TestHosts.account
    /**
     * A random address per test instance, "viewer" plus eight characters of a UUID, so accounts on
     * the host never carry over between tests.
     */
    private val email = "viewer${UUID.randomUUID().toString().take(8)}@mail.test"

    @Before fun pointAtStandIn() { LfxAccountApi.baseUrl = stand.baseUrl() }

    @After fun reset() {
        // Restores the build's configured URL, including after a test that changed it.
        LfxAccountApi.baseUrl = BuildConfig.LFX_LICENSE_URL
        scope.cancel()
    }

    /**
     * The same steps as the app's email sign-in, with the code read from the host instead of
     * typed.
     */
    private fun signIn() = runBlocking {
        val secret = account.startPairing("Living room").getString("deviceSecret")
        account.requestEmailCode(email, secret)
        account.verifyEmailCode(stand.lastCode(email), secret)
        assertTrue(account.poll(secret))
    }

    /**
     * Polls the condition for up to millis (5000 by default), idling the main looper each round so
     * work posted there runs. The final assert fails the test on a timeout.
     */
    private fun waitFor(millis: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    @Test
    fun emailCodeSignInLinksThisDeviceAfterAWrongCodeIsRefused() = runBlocking {
        val secret = account.startPairing("Living room").getString("deviceSecret")
        account.requestEmailCode(email, secret)
        val code = stand.lastCode(email)
        // The wrong code always differs from the real one: "111111" when the real code is
        // "000000", and "000000" otherwise.
        val wrong = runCatching { account.verifyEmailCode(if (code == "000000") "111111" else "000000", secret) }.exceptionOrNull()
        assertEquals("That code is not correct. Check your email and try again.", wrong?.message)
        // After the refused code, pairing is not yet complete.
        assertFalse(account.poll(secret))
        account.verifyEmailCode(code, secret)
        assertTrue(account.poll(secret))
        assertTrue(account.signedIn)
        assertEquals(email, account.email)
        val profile = account.deviceProfile!!
        // The account lists only this device, with the name given at pairing and flagged true.
        assertEquals(listOf(LfxRegisteredDevice(LfxPremiumLease(context).deviceId, "Living room", true)), profile.devices)
        assertEquals("1 / 5 devices registered", profile.label)
        // Signing in alone does not make the account premium.
        assertFalse(LfxAccessPolicy(context).premium)
    }

    @Test
    fun freeAccountRefreshStopsBeforeSyncAndRenameAndSignOutReachTheServer() = runBlocking {
        signIn()
        favorites.toggle(playlist.id, channels[0])
        // Toggling a favourite sets off a refresh, which for a free account stops with this
        // message.
        waitFor { account.message == "Premium activation required for syncing" }
        // Revision 0 on the host shows that no favourites were pushed.
        assertEquals(0L, stand.revision(email))
        assertEquals("Enter a device name.", runCatching { account.renameDevice("  ") }.exceptionOrNull()?.message)
        account.renameDevice("Kitchen")
        assertEquals("Kitchen", account.deviceName)
        assertEquals(listOf("Kitchen"), account.deviceProfile!!.devices.map { it.name })
        assertEquals(listOf("Kitchen"), stand.devices(email).map { it["name"] })
        account.signOut()
        assertFalse(account.signedIn)
        assertEquals("Signed out · local favourites restored", account.message)
        // Signing out leaves no local favourites and removes the device from the host.
        assertTrue(favorites.entries().isEmpty())
        assertTrue(stand.devices(email).isEmpty())
    }

    @Test
    fun activationCodeIsRefusedAndPremiumStaysOff() = runBlocking {
        // An empty base URL is reported as an unconfigured service.
        LfxAccountApi.baseUrl = ""
        val unconfigured = runCatching { account.redeemActivation("LFX-ABCD-EFGH-JKLM-NPQR", "Living room") }.exceptionOrNull()
        assertEquals("The account service is not configured in this build.", unconfigured?.message)
        LfxAccountApi.baseUrl = stand.baseUrl()
        // A configured host refuses the code with status 403; the cast requires the error to be an
        // LfxAccountError.
        val refused = runCatching { account.redeemActivation("LFX-ABCD-EFGH-JKLM-NPQR", "Living room") }.exceptionOrNull() as LfxAccountError
        assertEquals(403, refused.status)
        assertEquals("Activation codes are not accepted by this server", refused.message)
        assertFalse(account.signedIn)
        assertFalse(LfxPremiumLease(context).isActive())
        assertFalse(LfxAccessPolicy(context).premium)
    }

    // sync() is what a premium account's refresh() runs; the stand-in never grants premium, so it is called directly.
    @Test
    fun syncUploadsLocalFavouritesMergesTheServerCopyAndRetriesAfterAConflict() = runBlocking {
        // Local favourites before sign-in are channels 101 and 103.
        favorites.toggle(playlist.id, channels[0])
        favorites.toggle(playlist.id, channels[2])
        signIn()
        val other = otherDevice()
        // The other device adds 102 at position 0 and removes 103.
        push(other, entry(channels[1], true, 0), entry(channels[2], false))
        // Another device pushes while this one is between its pull and its push: the push gets 409.
        beforeProfiles = { if (!seeded()) push(other, entry(channels[3], true, 9)) }
        // While the account is not yet marked seeded, the hook pushes 104 at position 9 before
        // this sync can push; once seeded is recorded, it pushes nothing more.
        account.sync()
        assertEquals("Favourites synced", account.message)
        // The merged list keeps 101 from this device, adds 102 and 104 from the other, and drops
        // 103 through its removal.
        assertEquals(listOf(101, 102, 104), favorites.ids(playlist.id))
        val uploaded = stand.favourites(email).single { it["channel"] == LfxFavoriteSyncIdentity.channel(playlist, channels[0]) }
        // This device's own favourite reached the host marked present.
        assertEquals(true, uploaded["present"])
    }

    /**
     * True only when the vault's entry for this account has seeded set; a missing level at any
     * point gives false.
     */
    private fun seeded() = LfxAccountVault(context).state.optJSONObject("accounts")?.optJSONObject(account.accountId)?.optBoolean("seeded") == true

    private fun otherDevice(): String {
        // Registers a second device through raw requests, using the code read from the host, and
        // returns its token.
        val secret = LfxAccountApi.request("device_start", "", JSONObject().put("deviceId", "other-device").put("name", "Phone")).getString("deviceSecret")
        LfxAccountApi.request("request_device_code", "", JSONObject().put("email", email).put("deviceSecret", secret))
        return LfxAccountApi.request("verify_device_code", "", JSONObject().put("code", stand.lastCode(email)).put("deviceSecret", secret)).getString("token")
    }

    private fun push(token: String, vararg changes: JSONObject) {
        // The current revision is read first and sent as baseRevision, along with a fresh
        // operation id.
        val revision = LfxAccountApi.request("sync_pull", token, JSONObject()).getLong("revision")
        LfxAccountApi.request("sync_push", token, JSONObject().put("operation", UUID.randomUUID().toString()).put("baseRevision", revision).put("changes", JSONArray(changes.toList())))
    }

    /**
     * position is included only when a value is given.
     */
    private fun entry(channel: TvChannel, present: Boolean, position: Int? = null) = JSONObject()
        .put("playlist", LfxFavoriteSyncIdentity.playlist(playlist))
        .put("channel", LfxFavoriteSyncIdentity.channel(playlist, channel))
        .put("present", present)
        .apply { position?.let { put("position", it) } }

    @Test
    fun premiumPageBillingStaysUnpaidWithoutPlayStore() {
        signIn()
        // A set-up Robolectric activity hosts the billing object.
        val billing = LfxPlayBilling(Robolectric.buildActivity(Activity::class.java).setup().get(), account) {}
        runBlocking { billing.refreshStatus() }
        assertEquals("Google Play purchases are opening soon. Your account is ready.", billing.message)
        // Connecting as if purchases were enabled: with no Play Store the library answers BILLING_UNAVAILABLE.
        billing.connect()
        // Waits up to 10 000 ms for the connection result to set this message.
        waitFor(10_000) { billing.message == "Premium is not available for purchase in Google Play yet." }
        assertFalse(billing.canBuy)
        assertFalse(billing.active)
        billing.close()
    }

    @Test
    fun leaseRefusesUnsignedAndForeignEnvelopes() {
        val lease = LfxPremiumLease(context)
        val now = System.currentTimeMillis() / 1000
        // Claims for this device that would be active for an hour, with exp = iat + 3600.
        val claims = JSONObject().put("deviceId", lease.deviceId).put("packageName", "com.melnorel.tv").put("productId", "lfx_premium_lifetime")
            .put("active", true).put("iat", now).put("exp", now + 3600).put("maxDevices", 5)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = encoder.encodeToString(claims.toString().toByteArray())
        // A key pair made in the test, so the signature over the payload bytes is well formed but
        // not made with the lease's key.
        val foreignKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(foreignKey); update(payload.toByteArray()) }.sign()
        // An empty signature is refused.
        assertFalse(lease.accept(JSONObject().put("payload", payload).put("signature", "").toString()))
        assertFalse(lease.accept(JSONObject().put("payload", payload).put("signature", encoder.encodeToString(signature)).toString()))
        assertFalse(lease.isActive())
        assertFalse(LfxAccessPolicy(context).premium)
    }

    @Test
    fun syncIdentityIsAHexDigestPerChannelAndIgnoresTrailingSlashesAndTheApiPath() {
        // An identity is 64 lowercase hex characters and differs from one channel to the next.
        val first = LfxFavoriteSyncIdentity.channel(playlist, channels[0])
        assertTrue(first.matches(Regex("[0-9a-f]{64}")))
        assertNotEquals(first, LfxFavoriteSyncIdentity.channel(playlist, channels[1]))
        fun id(server: String) = LfxFavoriteSyncIdentity.playlist(SavedPlaylist("x", "x", XtreamCredentials(server, "demo", "pw")))
        // Host case, the explicit port 80, a trailing slash and the /player_api.php path leave the
        // playlist identity unchanged.
        assertEquals(id("http://IPTV.test"), id("http://iptv.test:80/player_api.php"))
        // Repeated trailing slashes are ignored as well.
        assertEquals(id("http://iptv.test/tv"), id("http://iptv.test/tv//"))
        assertNotEquals(id("http://iptv.test"), id("http://other.test"))
    }
}
