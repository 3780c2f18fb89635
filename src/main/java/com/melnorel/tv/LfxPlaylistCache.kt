/*
 * Keeps playlist snapshots in an in-memory map keyed by id and mirrors each one to a JSON file in
 * the no-backup files directory. load checks memory first, then reads and validates the file under
 * a mutex and caches the result. save updates memory first, then streams JSON through a
 * byte-limited writer into an AtomicFile, so a failed write still leaves the snapshot usable in
 * memory. The map is guarded by the object's monitor, while the mutex serializes all disk work in
 * load, save and deleteFile. Reading mirrors writing: the same group, channel and programme caps
 * apply on both sides, and malformed entries are skipped instead of failing the whole read.
 */
package com.melnorel.tv

import android.content.Context
import android.util.AtomicFile
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class LfxPlaylistCache(context: Context) {
    /**
     * The folder is created when the cache is constructed, and the result of mkdirs is ignored, so
     * a folder that already exists is fine.
     */
    private val folder = File(context.noBackupFilesDir, "lfx_playlist_guides_v1").apply { mkdirs() }
    /**
     * Every access goes through the synchronized peek, put and forget, because load reads the map
     * before taking the mutex.
     */
    private val inMemory = LinkedHashMap<String, PlaylistSnapshot>()
    /**
     * Serializes disk reads, writes and deletes within this instance, so a load does not parse a
     * file that a save is still replacing.
     */
    private val ioLock = Mutex()

    @Synchronized
    fun peek(id: String): PlaylistSnapshot? = inMemory[id]

    @Synchronized
    fun put(id: String, snapshot: PlaylistSnapshot) { inMemory[id] = snapshot }

    @Synchronized
    fun forget(id: String) { inMemory.remove(id) }

    private fun diskFile(id: String): File {
        // Hashing turns any id into a fixed 64-hex-digit name, so characters in the id never reach
        // the file system, and the same id always maps to the same file.
        val bytes = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        val hex = bytes.joinToString("") { b -> "%02x".format(b) }
        return File(folder, "$hex.json")
    }

    suspend fun load(id: String): PlaylistSnapshot? = withContext(Dispatchers.IO) {
        // Fast path that takes no lock when the snapshot is already in memory.
        peek(id)?.let { return@withContext it }
        ioLock.withLock {
            // Checked again after taking the lock, because another coroutine may have loaded or
            // saved this id while this one waited; without this check the file would be parsed a
            // second time.
            peek(id)?.let { return@withContext it }
            val file = diskFile(id)
            val backup = File(file.absolutePath + ".bak")
            // Either the main file or its .bak sibling counts as a cache; which one is actually
            // read is left to AtomicFile.openRead.
            if (!file.exists() && !backup.exists()) return@withContext null
            // Uses the same byte cap that save enforces, so a file larger than any this class
            // could write is never parsed; only the main file's size is checked.
            if (file.exists() && file.length() > MAX_DISK_BYTES) {
                Log.w(TAG, "Skipping oversized cache file")
                return@withContext null
            }
            // Any failure while parsing yields null, so nothing is cached and the next call tries
            // the disk again.
            val parsed = try {
                AtomicFile(file).openRead().bufferedReader().use { reader ->
                    JsonReader(reader).use { jr -> readSnapshot(jr) }
                }
            } catch (e: Exception) {
                // Do not throw during refresh paths.
                Log.w(TAG, "Cache read failed; refresh may retry", e)
                null
            }
            // Only a validated snapshot enters memory; a null result from readSnapshot (wrong
            // schema or no fetch time) is not cached.
            if (parsed != null) put(id, parsed)
            parsed
        }
    }


    suspend fun save(id: String, snapshot: PlaylistSnapshot): Any = withContext(Dispatchers.IO) {
        ioLock.withLock {
            // Memory is updated before the disk write, so peek and load return the new snapshot
            // even if the write below fails.
            put(id, snapshot)
            val file = diskFile(id)
            val atomic = AtomicFile(file)
            try {
                val stream = atomic.startWrite()
                try {
                    // Chain: JsonWriter, then a 16 KiB char buffer, then the UTF-8 encoder, then
                    // the byte limit, then the AtomicFile stream; the limit therefore counts
                    // encoded bytes.
                    val writer = JsonWriter(
                        BufferedWriter(
                            OutputStreamWriter(LimitedOutputStream(stream, MAX_DISK_BYTES), Charsets.UTF_8),
                            16384
                        )
                    )
                    writeSnapshot(writer, snapshot)
                    // Pushes buffered characters down to the stream before finishWrite commits it;
                    // without this the tail of the JSON would stay in the buffer and the committed
                    // file would be cut short.
                    writer.flush()
                    atomic.finishWrite(stream)
                } catch (e: Exception) {
                    // failWrite discards the partial output so the previous file stays in place;
                    // the rethrow reaches the outer catch, which logs it.
                    atomic.failWrite(stream)
                    throw e
                }
                Unit
            } catch (e: Exception) {
                // Do not throw during refresh paths. The in-memory entry remains usable.
                Log.w(TAG, "Cache save failed; keeping playlist in memory", e)
            }
        }
    }

    suspend fun deleteFile(id: String): Boolean = withContext(Dispatchers.IO) {
        ioLock.withLock {
            forget(id)
            // The non-short-circuit or makes the .bak delete run even when the main delete
            // succeeds; the result is true if either file was removed.
            diskFile(id).delete() or
            File(diskFile(id).absolutePath + ".bak").delete()
        }
    }

    private fun writeCategories(out: JsonWriter, values: List<TvCategory>) {
        out.beginArray()
        // Capped at MAX_GROUPS, the same cap readCategories applies.
        values.take(MAX_GROUPS).forEach { category ->
            out.beginObject().name("id").value(category.id).name("name").value(category.name).endObject()
        }
        out.endArray()
    }


    private fun writeSnapshot(out: JsonWriter, data: PlaylistSnapshot) {
        // readSnapshot accepts only schema 1 with a positive fetched value, so a snapshot whose
        // catalogueFetchedAt is zero or negative is written but can never be loaded back.
        out.beginObject().name("schema").value(1L)
        out.name("fetched").value(data.catalogueFetchedAt)
        out.name("categories"); writeCategories(out, data.categories)
        out.name("movies"); writeCategories(out, data.movieGroups)
        out.name("series"); writeCategories(out, data.seriesGroups)
        out.name("channels").beginArray()
        data.channels.take(MAX_CHANNELS).forEach { channel ->
            out.beginObject()
                .name("id").value(channel.id)
                .name("title").value(channel.title)
                .name("cat").value(channel.categoryId)
                .name("logo").value(channel.logo)
                .name("number").value(channel.number)
                .name("epgId").value(channel.epgId)
                .name("directUrl").value(channel.directUrl)
                .endObject()
        }
        out.endArray()
        out.name("epg").beginObject()
        // Cutoff in epoch seconds: with now = 1,000,000, minimumEnd is 992,800, so a programme
        // ending at 992,800 is dropped and one ending at 992,801 is kept.
        val now = System.currentTimeMillis() / 1000L
        val minimumEnd = now - 2 * 60 * 60
        var emitted = 0
        // emitted counts programmes across all channels, so the MAX_PROGRAMMES cap applies to the
        // whole guide.
        data.epg.forEach { (channelId, programmes) ->
            if (emitted >= MAX_PROGRAMMES) return@forEach
            // Also drops entries whose end is not after their start, which readProgramme would
            // reject anyway. The per-channel take shrinks near the total cap: with emitted =
            // 39,990 it takes at most 10.
            val kept = programmes.asSequence()
                .filter { programme -> programme.endEpoch > minimumEnd && programme.endEpoch > programme.startEpoch }
                .take(MAX_PER_CHANNEL.coerceAtMost(MAX_PROGRAMMES - emitted))
                .toList()
            // A channel with nothing kept gets no key at all.
            if (kept.isEmpty()) return@forEach
            // Keys are channel ids written as decimal strings; readEpg parses them back with
            // toIntOrNull.
            out.name(channelId.toString()).beginArray()
            kept.forEach { programme ->
                out.beginObject()
                    .name("n").value(programme.name.take(300))
                    .name("s").value(programme.startEpoch)
                    .name("e").value(programme.endEpoch)
                    .name("d").value(programme.description.take(750))
                    .name("ht").value(programme.homeTeam.take(150))
                    .name("at").value(programme.awayTeam.take(150))
                    .name("hb").value(programme.homeBadge.take(1000))
                    .name("ab").value(programme.awayBadge.take(1000))
                    .name("art").value(programme.eventArtwork.take(1000))
                    .endObject()
                emitted++
            }
            out.endArray()
        }
        out.endObject()
        out.endObject()
    }

    /**
     * Lenient reader: numbers come back as their text and booleans as "true" or "false", while
     * null, arrays and objects are consumed and yield "".
     */
    private fun readString(reader: JsonReader): String = when (reader.peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
        JsonToken.BOOLEAN -> reader.nextBoolean().toString()
        else -> { reader.skipValue(); "" }
    }

    /**
     * Missing or non-numeric text becomes 0, which the callers' validity checks treat as invalid.
     */
    private fun readLong(reader: JsonReader): Long = readString(reader).toLongOrNull() ?: 0L
    private fun readInt(reader: JsonReader): Int = readString(reader).toIntOrNull() ?: 0

    private fun readCategories(reader: JsonReader): List<TvCategory> {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return emptyList() }
        val values = mutableListOf<TvCategory>()
        reader.beginArray()
        while (reader.hasNext()) {
            // Elements past the cap are still consumed, so the reader stays positioned for
            // endArray.
            if (values.size >= MAX_GROUPS) { reader.skipValue(); continue }
            if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
            var id = ""; var name = ""
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> id = readString(reader)
                    "name" -> name = readString(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // Categories are not validated; an entry with no id or name is still added with empty
            // strings.
            values.add(TvCategory(id, name))
        }
        reader.endArray()
        return values
    }

    private fun readChannels(reader: JsonReader): List<TvChannel> {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return emptyList() }
        val values = mutableListOf<TvChannel>()
        reader.beginArray()
        while (reader.hasNext()) {
            if (values.size >= MAX_CHANNELS) { reader.skipValue(); continue }
            if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
            // number stays Int.MAX_VALUE only when its key is absent; a present but non-numeric
            // value becomes 0 through readInt.
            var id = 0; var title = ""; var categoryId = ""; var logo = ""; var number = Int.MAX_VALUE; var epgId = ""; var directUrl = ""
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> id = readInt(reader)
                    "title" -> title = readString(reader)
                    "cat" -> categoryId = readString(reader)
                    "logo" -> logo = readString(reader)
                    "number" -> number = readInt(reader)
                    "epgId" -> epgId = readString(reader)
                    "directUrl" -> directUrl = readString(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // Channels whose id is 0 or less, including ids that fail to parse, are dropped.
            if (id > 0) values.add(TvChannel(id, title, categoryId, logo, number, epgId, directUrl))
        }
        reader.endArray()
        return values
    }

    private fun readProgramme(reader: JsonReader): TvProgramme? {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); return null }
        var name = ""; var start = 0L; var end = 0L; var description = ""
        var home = ""; var away = ""; var homeLogo = ""; var awayLogo = ""; var event = ""
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "n" -> name = readString(reader)
                "s" -> start = readLong(reader)
                "e" -> end = readLong(reader)
                "d" -> description = readString(reader)
                "ht" -> home = readString(reader)
                "at" -> away = readString(reader)
                "hb" -> homeLogo = readString(reader)
                "ab" -> awayLogo = readString(reader)
                "art" -> event = readString(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Start must be positive and end must be after start; for example s=100 with e=100 gives
        // null.
        return if (start > 0L && end > start) TvProgramme(name, start, end, description, home, away, homeLogo, awayLogo, event) else null
    }

    private fun readEpg(reader: JsonReader): Map<Int, List<TvProgramme>> {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); return emptyMap() }
        val values = HashMap<Int, List<TvProgramme>>()
        var emitted = 0
        reader.beginObject()
        while (reader.hasNext()) {
            val channelId = reader.nextName().toIntOrNull()
            // Non-integer keys, non-array values and every channel after the total cap are skipped
            // whole.
            if (channelId == null || emitted >= MAX_PROGRAMMES || reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue(); continue
            }
            val programmes = mutableListOf<TvProgramme>()
            reader.beginArray()
            while (reader.hasNext()) {
                // Applies the same 48-per-channel and 40,000-total caps as the writer; invalid
                // programmes do not count toward either cap.
                if (programmes.size >= MAX_PER_CHANNEL || emitted >= MAX_PROGRAMMES) { reader.skipValue(); continue }
                val programme = readProgramme(reader)
                if (programme != null) { programmes.add(programme); emitted++ }
            }
            reader.endArray()
            // Channels that end up with no valid programmes are left out of the map.
            if (programmes.isNotEmpty()) values[channelId] = programmes
        }
        reader.endObject()
        return values
    }

    private fun readSnapshot(reader: JsonReader): PlaylistSnapshot? {
        // A top-level value that is not an object returns null without being consumed; the use
        // blocks in load still close the reader.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) return null
        var schema = 0; var fetched = 0L
        var categories = emptyList<TvCategory>(); var channels = emptyList<TvChannel>()
        var movies = emptyList<TvCategory>(); var series = emptyList<TvCategory>()
        var epg = emptyMap<Int, List<TvProgramme>>()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "schema" -> schema = readInt(reader)
                "fetched" -> fetched = readLong(reader)
                "categories" -> categories = readCategories(reader)
                "channels" -> channels = readChannels(reader)
                "movies" -> movies = readCategories(reader)
                "series" -> series = readCategories(reader)
                "epg" -> epg = readEpg(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Unless schema is 1 and fetched is positive, the whole file is treated as if there were
        // no cache.
        return if (schema == 1 && fetched > 0L) PlaylistSnapshot(categories, channels, movies, series, epg, fetched) else null
    }

    /**
     * Throws IOException once a write would push the running byte count past maxBytes, which makes
     * save call failWrite.
     */
    private class LimitedOutputStream(
        private val delegate: OutputStream,
        private val maxBytes: Long
    ) : OutputStream() {
        private var count = 0L
        override fun write(value: Int) {
            // Single-byte path: once count equals maxBytes the next byte throws, so at most
            // maxBytes bytes pass through.
            if (count >= maxBytes) throw java.io.IOException("Guide cache byte limit exceeded")
            delegate.write(value)
            count++
        }
        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            // Comparing count with maxBytes minus length avoids overflow in count plus length, and
            // the check runs before the delegate write. For example, count 44,990,000 with length
            // 16,384 gives 44,990,000 > 44,983,616, so it throws.
            if (length < 0 || count > maxBytes - length) throw java.io.IOException("Guide cache byte limit exceeded")
            delegate.write(bytes, offset, length)
            count += length
        }
        override fun flush() { delegate.flush() }
    }

    private companion object {
        const val TAG = "LfxPlaylistCache"
        const val MAX_CHANNELS = 100_000
        const val MAX_GROUPS = 30_000
        /**
         * Used both as the write limit and as the size guard on read.
         */
        const val MAX_DISK_BYTES = 45_000_000L
        const val MAX_PROGRAMMES = 40_000
        const val MAX_PER_CHANNEL = 48
    }
}
