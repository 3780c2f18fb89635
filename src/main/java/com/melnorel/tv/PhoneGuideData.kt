package com.melnorel.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

/**
 * Guide and sports data shared by the phone sections. It owns
 *
 *   - the XMLTV entry map fed by the bulk endpoint,
 *   - the bounded-concurrency (3) per-channel guide fallback,
 *   - the batched sports scans,
 *   - the generation counter that stops jobs for a replaced or removed playlist
 *     from writing back,
 *   - and the debounced rebuild of the sports lists off the Main thread.
 */
class PhoneGuideData(private val model: PhoneLfx) {
    var entries by mutableStateOf<Map<Int, List<TvProgramme>>>(emptyMap())
    var loading by mutableStateOf(false)
    var status by mutableStateOf("")
    var playlistId: String? = null
    var sportsChannels by mutableStateOf<List<SportsChannelListing>>(emptyList())
    var events by mutableStateOf<List<SportsHubEvent>>(emptyList())
    var sportsFilter by mutableStateOf("All Sports")
    var detail by mutableStateOf<Pair<TvChannel, TvProgramme>?>(null)
    /**
     * Epoch seconds, compared against programme start and end epochs.
     */
    var now by mutableLongStateOf(System.currentTimeMillis() / 1000)

    /** The caller may pin the playlist profile the programme came from; by
     *  default the current profile is used. */
    var detailProfile: SavedPlaylist? = null
    fun showDetails(channel: TvChannel, programme: TvProgramme, profile: SavedPlaylist? = model.profile) {
        detailProfile = profile; detail = channel to programme
    }

    private var generation = 0
    private var bulkAt = 0L
    private val checked = mutableMapOf<Int, Long>()
    private val slots = Semaphore(3)
    private var bulk: Job? = null
    private var sportsScan: Job? = null
    private var persisting: Job? = null
    private var rebuilding: Job? = null
    private val workers = mutableMapOf<Int, Job>()

    init {
        // 30 s heartbeat refreshes the clock and, on the live and sports pages,
        // re-attaches the bound playlist from its cached snapshot.
        model.scope.launch {
            while (isActive) {
                delay(30_000)
                now = System.currentTimeMillis() / 1000
                val profile = model.profile
                // Re-attaches only while the bound playlist is still the current profile.
                if (model.page in listOf("live", "sports") && profile != null && profile.id == playlistId) {
                    attach(profile, model.liveCache.peek(profile.id))
                }
                rebuild()
            }
        }
    }

    /** Binds the playlist, starts the bulk guide fetch and the per-channel
     *  fallback for the first channels. */
    fun attach(playlist: SavedPlaylist, snapshot: PlaylistSnapshot?, force: Boolean = false) {
        val switching = playlistId != playlist.id
        if (switching) {
            // Bumping generation makes every in-flight job tagged with the old value discard its
            // result.
            generation++
            sportsScan?.cancel(); bulk?.cancel()
            workers.values.forEach { it.cancel() }; workers.clear()
            checked.clear(); entries = emptyMap(); events = emptyList()
            sportsChannels = emptyList(); bulkAt = 0L; playlistId = playlist.id; detail = null
        }
        // On duplicate channel ids the right-hand map wins, so fresher in-memory entries override
        // the cached snapshot.
        if (snapshot != null) entries = snapshot.epg + entries
        if (force) { checked.clear(); bulkAt = 0L }
        rebuild()
        if (playlist.credentials.m3u) { status = "This M3U source has no programme guide configured."; loading = false; return }
        // Bulk fetch is throttled to once per 10 minutes unless the playlist changed or force is
        // set.
        if (!switching && !force && bulkAt != 0L && System.currentTimeMillis() - bulkAt < 600_000) return
        if (model.channels.isEmpty()) return
        bulk?.cancel()
        val gen = generation
        bulkAt = System.currentTimeMillis()
        loading = true
        status = "Updating programme guide…"
        val sample = model.channels.toList()
        bulk = model.scope.launch {
            try {
                val loaded = XtreamClient(playlist.credentials).bulkXmltv(sample)
                ensureActive()
                // A playlist switch or removal bumps generation, so a fetch that finished for the
                // old playlist is dropped here instead of merged.
                if (gen != generation) return@launch
                if (!loaded.isNullOrEmpty()) {
                    entries = entries + loaded
                    status = "Programme guide updated"
                    persist()
                    rebuild()
                } else status = "Loading channel programme listings…"
            } catch (ce: CancellationException) {
                // Rethrown so cancellation ends the job instead of being reported as a connection
                // failure.
                throw ce
            } catch (e: Exception) {
                if (gen == generation) status = "Guide connection unavailable. Cached programmes are kept."
            } finally {
                // Only the job of the current generation may clear loading, so an old fetch
                // finishing late cannot hide the spinner of a newly attached playlist.
                if (gen == generation) loading = false
            }
        }
        ensureGuide(sample.take(8))
    }

    /** Bounded per-channel fallback — at most 3 concurrent and 80 channels per call,
     *  5-minute recheck delay, 10-minute for channels that already have a current
     *  programme. Generation-tagged so a late worker from a removed playlist cannot
     *  write rows. */
    fun ensureGuide(rows: List<TvChannel>) {
        val profile = model.profile ?: return
        if (profile.id != playlistId || profile.credentials.m3u) return
        val gen = generation
        val nowMs = System.currentTimeMillis()
        // Duplicate channel ids are collapsed and at most 80 are considered per call.
        rows.distinctBy { it.id }.take(80).forEach { channel ->
            if (workers[channel.id]?.isActive == true) return@forEach
            if ((checked[channel.id] ?: 0L) > nowMs - 300_000) return@forEach
            // Only matters for channels checked 5 to 10 minutes ago: those with a programme airing
            // now wait the full 10 minutes.
            if ((entries[channel.id] ?: emptyList()).any { it.endEpoch > now && it.startEpoch <= now } &&
                (checked[channel.id] ?: 0L) > nowMs - 600_000) return@forEach
            workers[channel.id] = model.scope.launch {
                // Acquired outside the try so a worker cancelled while waiting never releases a
                // permit it does not hold.
                slots.acquire()
                try {
                    val fetched = XtreamClient(profile.credentials).epgChecked(channel.id)
                    ensureActive()
                    if (gen != generation) return@launch
                    checked[channel.id] = System.currentTimeMillis()
                    if (fetched != null) {
                        entries = entries + (channel.id to fetched); persist(); rebuild()
                    }
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    // Failures are stamped too, so a failing channel waits the same 5 minutes
                    // before another try.
                    if (gen == generation) checked[channel.id] = System.currentTimeMillis()
                } finally {
                    slots.release()
                }
            }
        }
    }

    /** Fetches guides for the sports candidate channels in batches of 12 while the
     *  sports page stays open and the playlist is unchanged, rebuilding after each
     *  batch. */
    fun scanSports() {
        // Only one scan runs at a time.
        if (sportsScan?.isActive == true) return
        val gen = generation
        val candidates = SportsIndex.candidateChannels(model.channels, model.groups)
        sportsScan = model.scope.launch {
            for (batch in candidates.chunked(12)) {
                // Checked per batch, so leaving the sports page or switching playlist stops the
                // scan between batches.
                if (gen != generation || model.page != "sports") break
                ensureGuide(batch)
                // Waits for this batch's workers before the next batch; channels skipped by
                // ensureGuide have no running worker to wait on.
                batch.mapNotNull { workers[it.id] }.joinAll()
                rebuild()
            }
        }
        rebuild()
    }

    private fun persist() {
        // Each call cancels the pending save, so only the last entries map within 1.5 s is
        // written, and only when a cached snapshot exists.
        persisting?.cancel()
        val id = playlistId ?: return
        val cache = entries
        persisting = model.scope.launch {
            delay(1_500)
            model.liveCache.peek(id)?.let { model.liveCache.save(id, it.copy(epg = cache)) }
        }
    }

    /** Debounced projection: waits 100 ms, then builds the sports channel list and
     *  the event hub from the visible live channels on the default dispatcher. */
    fun rebuild() {
        rebuilding?.cancel()
        val gen = generation
        // Inputs are copied on the calling thread before work moves to the default dispatcher.
        val currentChannels = model.channels.toList()
        val currentGroups = model.groups.toList()
        val currentEntries = entries
        val currentNow = now
        val pid = playlistId
        rebuilding = model.scope.launch {
            delay(100)
            val built = withContext(Dispatchers.Default) {
                val visible = currentChannels.filter { model.visibility.enabled(pid ?: "", "live", it.categoryId) }
                val sports = SportsIndex.sportsChannels(visible, currentGroups)
                val listings = SportsIndex.listings(visible, currentGroups, currentEntries, currentNow, 3600L)
                sports to SportsHubIndex.group(listings, currentNow)
            }
            // Results built for a replaced playlist are discarded.
            if (gen == generation) {
                sportsChannels = built.first
                events = built.second
            }
        }
    }

    /** Drop every trace of a removed playlist. */
    fun invalidate(id: String) {
        if (playlistId != id) return
        generation++
        sportsScan?.cancel(); bulk?.cancel(); persisting?.cancel()
        // A pending rebuild would otherwise publish the removed playlist's lists.
        rebuilding?.cancel()
        workers.values.forEach { it.cancel() }; workers.clear()
        checked.clear(); entries = emptyMap(); events = emptyList()
        sportsChannels = emptyList(); playlistId = null; bulkAt = 0L
        detail = null; loading = false
    }
}
