/*
 * Keeps a signed-in account's favourite channels in step with a remote sync service, and handles
 * sign-in, device pairing, activation vouchers and the premium lease. Each account's data lives in
 * the vault's JSON state under "accounts"/<accountId>: the last local snapshot, a "dirty" map of
 * unpushed changes, a favourites backup and the device profile. A local favourite edit runs
 * captureChanges, which diffs snapshots into dirty, then schedule starts a delayed refresh.
 * refresh checks the account and premium status and calls sync, which pushes dirty entries, pulls
 * remote entries and merges them into the favourites store. The applying flag is set whenever this
 * class writes favourites itself, so the store's change callback does not record those writes as
 * user edits.
 */
package com.melnorel.tv

import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LfxAccountSync(context: Context, private val scope: CoroutineScope, private val profiles: () -> List<SavedPlaylist>, private val catalogue: (SavedPlaylist) -> List<TvChannel>, private val favorites: LfxFavoritesStore, private val changed: () -> Unit) {
    private val vault = LfxAccountVault(context)
    private val lease = LfxPremiumLease(context)
    /**
     * Serialises sync runs so two rounds never push or clear the same dirty map at once.
     */
    private val mutex = Mutex()
    /**
     * True only while restoreJson or replaceFromSync runs here; the onChanged hook checks it to
     * skip these writes.
     */
    private var applying = false
    val deviceActivation: Boolean get() = vault.state.optBoolean("deviceActivation")
    val unlimitedDevices: Boolean get() = vault.state.optBoolean("unlimitedDevices")
    val deviceOnly: Boolean get() = vault.state.optBoolean("deviceOnly")
    val signedIn: Boolean get() = vault.state.optString("token").isNotBlank()
    val email: String get() = vault.state.optString("email")
    /**
     * Defaults to on when no "enabled" key is stored, but is always off without a token.
     */
    val enabled: Boolean get() = signedIn && vault.state.optBoolean("enabled", true)
    var message: String = "Sign in to sync favourites"
        private set
    val accountId: String get() = vault.state.optString("account")
    val deviceName: String get() = vault.state.optString("deviceName").ifBlank { LfxDeviceNames.defaultName() }
    val deviceProfile: LfxDeviceProfile? get() = if (signedIn) data().optJSONObject("deviceProfile")?.let { LfxDeviceProfile.parse(it) } else null
    /**
     * The pending delayed refresh; schedule cancels it first, so a burst of edits ends in one
     * refresh.
     */
    private var scheduled: Job? = null

    init {
        favorites.onChanged = {
            if (!applying && signedIn) {
                captureChanges()
                schedule()
            }
        }
    }

    /**
     * Creates the "accounts" container and the current account's entry on first use; this mutates
     * vault.state without saving, so callers must call vault.save().
     */
    private fun data(): JSONObject {
        val accounts = vault.state.optJSONObject("accounts") ?: JSONObject().also { vault.state.put("accounts", it) }
        return accounts.optJSONObject(accountId) ?: JSONObject().also { accounts.put(accountId, it) }
    }

    /**
     * Builds a snapshot keyed "syncPlaylistId/syncChannelId", with position being the favourite's
     * index in the store, so the third favourite gets position 2. Favourites of playlists that are
     * not installed are skipped. For M3U playlists a channel missing from the catalogue is also
     * skipped; other playlists fall back to a bare channel with only its id. Entries whose sync
     * identity throws are dropped.
     */
    private fun local(): JSONObject {
        val playlists = profiles().associateBy(SavedPlaylist::id)
        val result = JSONObject()
        favorites.entries().forEachIndexed { index, favorite ->
            val playlist = playlists[favorite.playlistId] ?: return@forEachIndexed
            val channel = favorite.channel ?: catalogue(playlist).firstOrNull { it.id == favorite.channelId }
                ?: if (playlist.credentials.m3u) return@forEachIndexed else TvChannel(favorite.channelId, "", "", "", 0)
            runCatching {
                val storedPlaylistId = LfxFavoriteSyncIdentity.playlist(playlist)
                val storedChannelId = LfxFavoriteSyncIdentity.channel(playlist, channel)
                result.put("$storedPlaylistId/$storedChannelId", JSONObject().put("playlist", storedPlaylistId).put("channel", storedChannelId).put("present", true).put("position", index))
            }
        }
        return result
    }

    /**
     * With no stored baseline, the fresh snapshot serves as both before and after, so nothing is
     * marked dirty; sync's seeding step uploads these entries instead.
     */
    private fun captureChanges() {
        val data = data()
        val oldLocal = data.optJSONObject("local") ?: local()
        val currentLocal = local()
        val dirty = data.optJSONObject("dirty") ?: JSONObject().also { data.put("dirty", it) }
        val keys = oldLocal.keys().asSequence().mapTo(mutableSetOf()) { it } + currentLocal.keys().asSequence()
        // Sync ids of installed playlists; a playlist whose identity throws is left out, so its
        // stored entries count as not installed and are kept.
        val installedPlaylists = profiles().mapNotNull { runCatching { LfxFavoriteSyncIdentity.playlist(it) }.getOrNull() }.toSet()
        keys.forEach { key ->
            val before = oldLocal.optJSONObject(key)
            val after = currentLocal.optJSONObject(key)
            if (after == null && before != null && before.optString("playlist") !in installedPlaylists) {
                // Keep favourites from playlists that are not installed on this
                // TV. Locally removed installed favourites remain removed in the
                // synced snapshot.
                currentLocal.put(key, before)
                return@forEach
            }
            // A changed or added key stores its new entry in dirty. A removed key stores a copy of
            // the old entry with present=false. The copy leaves the baseline object untouched; for
            // example, unfavouriting a channel queues {playlist, channel, present:false,
            // position}.
            if (before?.toString() != after?.toString())
                (after ?: before?.let { JSONObject(it.toString()).put("present", false) })?.let { dirty.put(key, it) }
        }
        // The saved snapshot is the baseline for the next diff. The backup is what
        // acceptLinkedSession restores when this account is linked again.
        data.put("local", currentLocal)
        data.put("favoritesBackup", favorites.backupJson())
        vault.save()
    }

    /**
     * Unauthenticated calls send an empty token; the request runs on the IO dispatcher.
     */
    suspend fun api(action: String, body: JSONObject = JSONObject(), authenticated: Boolean = true): JSONObject {
        val token = if (authenticated) vault.state.optString("token") else ""
        return withContext(Dispatchers.IO) { LfxAccountApi.request(action, token, body) }
    }

    suspend fun playStatus() = api("play_status")

    suspend fun verifyPlay(purchaseToken: String): JSONObject {
        // After a purchase is reported active, refresh reloads the premium state and the lease.
        val response = api("verify_play", JSONObject().put("purchaseToken", purchaseToken).put("productId", "lfx_premium_lifetime").put("packageName", "com.melnorel.tv").put("deviceId", lease.deviceId))
        if (response.optString("status") == "active") refresh()
        return response
    }

    /**
     * The cleaned name is saved before the request, so it is kept even if pairing fails. The call
     * is authenticated only when a session exists.
     */
    suspend fun startPairing(name: String = deviceName): JSONObject {
        val cleanName = LfxDeviceNames.clean(name)
        require(cleanName.isNotBlank()) { "Enter a device name." }
        vault.state.put("deviceName", cleanName)
        vault.save()
        return api("device_start", JSONObject().put("deviceId", lease.deviceId).put("name", cleanName), signedIn)
    }

    suspend fun renameDevice(name: String) {
        val cleanName = LfxDeviceNames.clean(name)
        require(cleanName.isNotBlank()) { "Enter a device name." }
        val response = api("rename_device", JSONObject().put("name", cleanName))
        // Rejects a reply for another account before anything is stored; the profile is stored in
        // the same shape refresh uses.
        check(response.getString("accountId") == accountId) { "Account changed. Sign in again." }
        check(LfxDeviceProfile.parse(response) != null) { "Could not refresh the device list." }
        data().put("deviceProfile", JSONObject().put("deviceId", response.optString("deviceId")).put("devices", response.getJSONArray("devices")).put("unlimitedDevices", response.optBoolean("unlimitedDevices")).put("deviceOnly", response.optBoolean("deviceOnly")))
        vault.state.put("deviceName", cleanName)
        vault.save()
        changed()
    }

    suspend fun requestEmailCode(email: String, secret: String) = api("request_device_code", JSONObject().put("email", email).put("deviceSecret", secret), authenticated = false)
    suspend fun verifyEmailCode(code: String, secret: String) = api("verify_device_code", JSONObject().put("code", code).put("deviceSecret", secret), authenticated = false)

    /**
     * Returns false until the service reports the pairing as linked.
     */
    suspend fun poll(secret: String): Boolean {
        val response = api("device_poll", JSONObject().put("deviceSecret", secret), authenticated = false)
        if (response.optString("status") != "linked") return false
        acceptLinkedSession(response)
        return true
    }

    private suspend fun acceptLinkedSession(response: JSONObject) {
        // The pre-link favourites are saved only the first time, so later re-links keep that set
        // for signOut to restore.
        if (!vault.state.has("unlinkedFavorites")) vault.state.put("unlinkedFavorites", favorites.backupJson())
        // Linking a different account first signs out locally, which captures the old account's
        // changes and restores the pre-link favourites.
        if (signedIn && accountId != response.getString("accountId")) signOut(localOnly = true)
        vault.state.put("token", response.getString("token"))
            .put("account", response.getString("accountId"))
            .put("enabled", true)
        val data = data()
        val backup = data.optString("favoritesBackup").takeIf { it.isNotBlank() }
        applying = true
        // Restores this account's last known favourites without recording them as edits.
        try { backup?.let(favorites::restoreJson) } finally { applying = false }
        // Resets the baseline to the restored set, so the restore itself is not diffed into dirty.
        data.put("local", local())
        vault.save()
        // A JSON null lease counts as empty. A non-blank lease that accept rejects stops here,
        // after the token has already been saved.
        val accountLease = if (response.isNull("lease")) "" else response.optString("lease")
        if (accountLease.isNotBlank() && !lease.accept(accountLease)) error("Account verification failed")
        refresh()
        changed()
    }

    suspend fun redeemActivation(code: String, name: String) {
        // Uppercases the code and strips whitespace and hyphens; a 19-character result starting
        // with LFX loses that prefix. For example, "lfx abcd-efgh-ijkl-mnop" becomes
        // "ABCDEFGHIJKLMNOP".
        val proof = code.uppercase().replace(Regex("[\\s-]"), "").let { if (it.length == 19 && it.startsWith("LFX")) it.drop(3) else it }
        // The hex SHA-256 of the normalised code keys the pending map, so retries of the same code
        // reuse one device secret.
        val digest = MessageDigest.getInstance("SHA-256").digest(proof.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val pending = vault.state.optJSONObject("pendingActivations")
            ?: JSONObject().also { vault.state.put("pendingActivations", it) }
        var challenge: String? = pending.optString(digest).takeIf { it.isNotBlank() }
        // Starts a pairing and persists its device secret under this code's digest before
        // returning it.
        suspend fun newChallenge(): String {
            val started = startPairing(name)
            challenge = started.getString("deviceSecret")
            pending.put(digest, challenge)
            // Keep at most five pending activations, never dropping the current one.
            while (pending.length() > 5) pending.remove(pending.keys().asSequence().first { it != digest })
            vault.save()
            return challenge!!
        }

        if (challenge == null) newChallenge()
        val response = try {
            api("voucher_redeem", JSONObject().put("code", code).put("deviceSecret", challenge), signedIn)
        } catch (error: LfxAccountError) {
            // A 410 status gets exactly one retry with a fresh challenge; any other error
            // propagates and leaves the pending secret for a later attempt.
            if (error.status != 410) throw error
            api("voucher_redeem", JSONObject().put("code", code).put("deviceSecret", newChallenge()), signedIn)
        }
        acceptLinkedSession(response)
        // The pending entry is dropped only after the linked session has been accepted.
        pending.remove(digest)
        vault.save()
    }

    suspend fun refresh() {
        if (!signedIn) return
        val me = api("me")
        // Ignore a response that belongs to a different account than the one
        // that is signed in now.
        check(me.getString("accountId") == accountId) { "Account changed. Sign in again." }
        // These cached flags back the deviceOnly, deviceActivation and unlimitedDevices getters.
        vault.state
            .put("email", me.optString("email"))
            .put("deviceOnly", me.optBoolean("deviceOnly"))
            .put("deviceActivation", me.optBoolean("deviceActivation"))
            .put("unlimitedDevices", me.optBoolean("unlimitedDevices"))
        LfxDeviceProfile.parse(me)?.let {
            data().put("deviceProfile", JSONObject()
                .put("deviceId", me.optString("deviceId"))
                .put("devices", me.getJSONArray("devices"))
                .put("unlimitedDevices", me.optBoolean("unlimitedDevices"))
                .put("deviceOnly", me.optBoolean("deviceOnly")))
        }
        vault.save()
        val accountLease = me.optString("lease")
        // A premium reply with a lease must pass accept, or refresh fails. A premium reply without
        // a lease, or a non-premium reply, revokes the local lease.
        if (me.optBoolean("premium")) {
            if (accountLease.isNotBlank()) {
                if (!lease.accept(accountLease)) error("Account verification failed")
            } else {
                lease.revoke()
            }
        } else {
            lease.revoke()
        }
        // Sync runs only when it is both enabled and premium; otherwise the message says why it
        // stopped.
        if (!enabled || !me.optBoolean("premium")) {
            message = if (me.optBoolean("premium")) "Favourites sync is off" else "Premium activation required for syncing"
            return
        }
        sync()
    }

    /**
     * Waits 1.5 seconds before refreshing. Cancellation is rethrown, so a newer schedule call
     * replaces this one quietly. Any other failure just shows the offline message and keeps local
     * favourites.
     */
    fun schedule() {
        if (!enabled) return
        scheduled?.cancel()
        scheduled = scope.launch {
            delay(1_500)
            try { refresh() } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                message = "Offline · favourites saved on this device"
            }
        }
    }

    fun setEnabled(value: Boolean) {
        vault.state.put("enabled", value)
        vault.save()
        if (value) schedule() else message = "Favourites sync is off"
    }

    /**
     * Captures pending edits first, so the account's backup holds the latest set. Server sign-out
     * failures are ignored. The per-account data, device name and enabled flag are kept for the
     * next sign-in.
     */
    suspend fun signOut(localOnly: Boolean = false) {
        if (!signedIn) return
        captureChanges()
        if (!localOnly) runCatching { api("sign_out") }
        val backup = vault.state.optString("unlinkedFavorites").takeIf { it.isNotBlank() }
        applying = true
        try { backup?.let(favorites::restoreJson) } finally { applying = false }
        vault.state.remove("deviceActivation")
        vault.state.remove("unlimitedDevices")
        vault.state.remove("deviceOnly")
        vault.state.remove("token")
        vault.state.remove("account")
        vault.state.remove("email")
        vault.save()
        lease.revoke()
        message = "Signed out · local favourites restored"
        changed()
    }

    /**
     * Runs up to three pull/push/apply rounds. If changes remain after the third round, it
     * schedules another run.
     */
    internal suspend fun sync() {
        mutex.withLock {
            if (!enabled) return
            captureChanges()
            repeat(3) {
                var remote = api("sync_pull")
                val data = data()
                val dirty = data.optJSONObject("dirty") ?: JSONObject().also { data.put("dirty", it) }
                // On an account's first sync, local entries unknown to the server and not already
                // dirty are queued, so favourites made before linking get uploaded.
                if (!data.optBoolean("seeded")) {
                    val known = buildSet { val entries = remote.getJSONArray("entries"); repeat(entries.length()) { val item = entries.getJSONObject(it); add("${item.getString("playlist")}/${item.getString("channel")}") } }
                    val snapshot = local()
                    snapshot.keys().asSequence().forEach { if (it !in known && !dirty.has(it)) dirty.put(it, snapshot.getJSONObject(it)) }
                    data.put("seeded", true)
                    vault.save()
                }
                val batch = JSONObject()
                // Pushes at most 500 changes per round, using deep copies so later edits to dirty
                // can be detected.
                dirty.keys().asSequence().take(500).forEach { batch.put(it, JSONObject(dirty.getJSONObject(it).toString())) }
                if (batch.length() > 0) {
                    val changes = JSONArray()
                    batch.keys().asSequence().forEach { changes.put(batch.getJSONObject(it)) }
                    try {
                        api("sync_push", JSONObject().put("operation", UUID.randomUUID().toString()).put("baseRevision", remote.getLong("revision")).put("changes", changes))
                    } catch (error: LfxAccountError) {
                        // A 409 against baseRevision skips the rest of this round; the next round
                        // pulls again and retries.
                        if (error.status == 409) return@repeat
                        throw error
                    }
                    // Clears only entries still equal to what was pushed; entries edited during
                    // the push stay dirty.
                    batch.keys().asSequence().forEach { if (dirty.optJSONObject(it)?.toString() == batch.getJSONObject(it).toString()) dirty.remove(it) }
                    vault.save()
                    remote = api("sync_pull")
                }
                applyRemote(remote.getJSONArray("entries"), dirty)
                data.put("local", local()); data.put("favoritesBackup", favorites.backupJson()); vault.save()
                message = if (dirty.length() == 0) "Favourites synced" else "Syncing remaining favourites…"
                changed()
                // Stops as soon as nothing is left to push.
                if (dirty.length() == 0) return
            }
            schedule()
        }
    }

    /**
     * Merges remote entries into the local favourites. Candidate channels are each installed
     * playlist's catalogue plus the channels stored on its current favourites, deduplicated by id.
     * Keys still in dirty are skipped, so unpushed local edits win over the server. Remote entries
     * with no installed matching channel are ignored.
     */
    private fun applyRemote(entries: JSONArray, dirty: JSONObject) {
        val installed = profiles()
        val remote = LinkedHashMap<String, JSONObject>()
        repeat(entries.length()) { index -> val item = entries.getJSONObject(index); remote["${item.getString("playlist")}/${item.getString("channel")}"] = item }
        val current = favorites.entries().toMutableList()
        val orderByFavorite = LinkedHashMap<Pair<Any, Any>, Int>()
        installed.forEach { playlist ->
            val playlistId = runCatching { LfxFavoriteSyncIdentity.playlist(playlist) }.getOrNull() ?: return@forEach
            (catalogue(playlist) + current.filter { it.playlistId == playlist.id }.mapNotNull(LfxFavorite::channel)).distinctBy(TvChannel::id).forEach { channel ->
                val channelId = runCatching { LfxFavoriteSyncIdentity.channel(playlist, channel) }.getOrNull() ?: return@forEach
                val key = "$playlistId/$channelId"
                if (dirty.has(key)) return@forEach
                val item = remote[key] ?: return@forEach
                val contains = current.any { it.playlistId == playlist.id && it.channelId == channel.id }
                // Treats a boolean true or any non-zero number as present; anything else removes
                // the favourite.
                val present = item.opt("present").let { it is Boolean && it || it is Number && it.toInt() != 0 }
                if (present) {
                    if (!contains) current += LfxFavorite(playlist.id, channel.id, channel)
                    // A remote entry without a position sorts after positioned ones, at 100000.
                    orderByFavorite[playlist.id to channel.id] = item.optInt("position", 100_000)
                }
                else current.removeAll { it.playlistId == playlist.id && it.channelId == channel.id }
            }
        }
        // Orders favourites present on the server by remote position, then all others at
        // Int.MAX_VALUE, keeping existing order on ties. Remote positions 0 and 1 plus a
        // local-only favourite at index 0 end up as the two positioned entries, then the local
        // one.
        val ordered = current.mapIndexed { index, favorite -> Triple(favorite, orderByFavorite[favorite.playlistId to favorite.channelId] ?: Int.MAX_VALUE, index) }
            .sortedWith(compareBy<Triple<LfxFavorite, Int, Int>> { it.second }.thenBy { it.third })
            .map { it.first }
        applying = true
        try { favorites.replaceFromSync(ordered) } finally { applying = false }
    }
}
