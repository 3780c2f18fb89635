/*
 * Caches title lists per playlist, kind and group in two layers: a small access-ordered map and
 * JSON files written through AtomicFile. load checks memory without the mutex, then checks again
 * under it and parses the file; it caches the rebuilt snapshot only when parsing succeeds. save
 * streams JSON under the same mutex through a byte-capped stream and puts the snapshot in memory
 * only after finishWrite. The Mutex orders disk work between coroutines, while the object monitor
 * guards the map, which peek reads without the mutex. deletePlaylist clears both layers for one
 * playlist.
 */
package com.melnorel.tv

import android.content.Context
import android.util.AtomicFile
import android.util.JsonWriter
import java.io.BufferedWriter
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * LfxVodCache keeps title lists in a small in-memory LRU map and in no-backup storage.
 *
 * Each file is named after the hash of the playlist id followed by the hash of the full key, so
 * all files of one playlist share a prefix. Unreadable files or files with an unknown schema are
 * ignored.
 */
class LfxVodCache(context: Context, private val maxDiskBytes: Long = 64L * 1000L * 1000L) {
    /**
     * The mkdirs result is ignored, so a folder that cannot be created only shows up later as
     * failed reads or writes.
     */
    private val folder: File = File(context.noBackupFilesDir, FOLDER_NAME).apply { mkdirs() }
    /**
     * Access order true means every get moves its entry to the end, so the eldest entry is the one
     * least recently read or written; 24 is only the initial capacity.
     */
    private val memory = object : LinkedHashMap<String, VodListSnapshot>(24, 0.75f, true) {
        // Putting a 13th key evicts the eldest, so at most 12 lists stay in memory.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, VodListSnapshot>?): Boolean =
            size > 12
    }
    private val lock = Mutex()

    /**
     * location and deletePlaylist treat the text before the first '|' as the playlist part of this
     * key.
     */
    private fun key(playlistId: String, kind: String, group: String): String =
        "$playlistId|$kind|$group"

    /**
     * Even a get reorders an access-ordered map, so reads need the same monitor as put and the
     * removals in deletePlaylist.
     */
    @Synchronized
    fun peek(playlistId: String, kind: String, group: String): VodListSnapshot? =
        memory[key(playlistId, kind, group)]

    @Synchronized
    private fun put(rawKey: String, snapshot: VodListSnapshot) {
        memory[rawKey] = snapshot
    }

    /**
     * The Formatter prints each byte as two unsigned hex digits, so the result is always 64
     * characters.
     */
    private fun sha(input: String): String = MessageDigest.getInstance("SHA-256")
        .digest(input.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /**
     * Example: "p1|movie|all" maps to sha("p1") + "_" + sha("p1|movie|all") + ".json".
     */
    private fun location(rawKey: String): File {
        val playlistHash = sha(rawKey.substringBefore('|'))
        return File(folder, "${playlistHash}_${sha(rawKey)}.json")
    }

    /**
     * Holding the mutex keeps any load or save from interleaving with the deletion. AtomicFile
     * ".bak" files share the prefix and are removed too. A null listFiles result deletes nothing.
     */
    suspend fun deletePlaylist(playlistId: String) = withContext(Dispatchers.IO) {
        lock.withLock {
            synchronized(this@LfxVodCache) {
                // filter copies the matching keys into a list first, so removing them does not
                // change the key set while it is being iterated.
                memory.keys.filter { it.startsWith("$playlistId|") }.forEach(memory::remove)
            }
            val prefix = sha(playlistId) + "_"
            folder.listFiles()
                ?.filter { it.name.startsWith(prefix) }
                ?.forEach { it.delete() }
        }
    }

    suspend fun load(playlistId: String, kind: String, group: String): VodListSnapshot? = withContext(Dispatchers.IO) {
        val rawKey = key(playlistId, kind, group)
        peek(playlistId, kind, group)?.let { return@withContext it }
        lock.withLock {
            // A second check is needed because another coroutine may have loaded or saved this key
            // while this one waited for the lock.
            peek(playlistId, kind, group)?.let { return@withContext it }
            val file = location(rawKey)
            // AtomicFile reads from this backup when it exists, so the list counts as present if
            // either file exists.
            val backup = File(file.absolutePath + ".bak")
            if (!file.exists() && !backup.exists()) return@withContext null
            // An oversized file yields null without being deleted or cached.
            if (file.exists() && file.length() > maxDiskBytes) return@withContext null
            // Any read or JSON error gives null and nothing is cached, so the next load tries the
            // disk again.
            runCatching {
                val text = AtomicFile(file).openRead().use { it.bufferedReader(Charsets.UTF_8).readText() }
                val root = JSONObject(text)
                val schema = root.optInt("schema")
                // A missing schema reads as 0 and is rejected, as is any version above 2.
                if (schema !in 1..SCHEMA_VERSION) return@runCatching null
                val array = root.optJSONArray("titles") ?: return@runCatching null
                val titles = buildList(array.length()) {
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        // Entries with a missing, zero or negative id are skipped.
                        val id = item.optInt("id", -1).takeIf { it > 0 } ?: continue
                        add(VodTitle(
                            id = id,
                            name = item.optString("name"),
                            categoryId = item.optString("category"),
                            poster = item.optString("poster"),
                            extension = item.optString("ext", "mp4"),
                            year = item.optString("year"),
                            kind = kind,
                            addedAt = item.optLong("addedAt").coerceAtLeast(0),
                        ))
                    }
                }
                // Schema 1 files load with sortMetadataReady false, and a missing loadedAt becomes
                // 0.
                VodListSnapshot(titles = titles, loadedAt = root.optLong("loadedAt"), sortMetadataReady = root.optInt("schema") >= 2)
            }.getOrNull()?.also { put(rawKey, it) }
        }
    }

    suspend fun save(playlistId: String, kind: String, group: String, titles: List<VodTitle>) = withContext(Dispatchers.IO) {
        val rawKey = key(playlistId, kind, group)
        val loadedAt = System.currentTimeMillis()
        // The same loadedAt goes into the file and into the cached snapshot.
        val snapshot = VodListSnapshot(titles, loadedAt)
        lock.withLock {
            val file = location(rawKey)
            val atomic = AtomicFile(file)
            val stream = atomic.startWrite()
            try {
                // The cap counts UTF-8 bytes leaving the 16 KiB buffer, so the limit error can
                // surface during a later write or at flush.
                val writer = JsonWriter(BufferedWriter(OutputStreamWriter(LimitedOutput(stream, maxDiskBytes), Charsets.UTF_8), 16 * 1024))
                writer.beginObject()
                writer.name("schema").value(SCHEMA_VERSION.toLong())
                writer.name("loadedAt").value(loadedAt)
                writer.name("titles").beginArray()
                titles.forEach { title ->
                    currentCoroutineContext().ensureActive()
                    writer.beginObject()
                        .name("id").value(title.id)
                        .name("name").value(title.name)
                        .name("category").value(title.categoryId)
                        .name("poster").value(title.poster)
                        .name("ext").value(title.extension)
                        .name("year").value(title.year)
                        .name("addedAt").value(title.addedAt)
                        .endObject()
                }
                writer.endArray()
                writer.endObject()
                writer.flush()
                // put runs only after finishWrite, so memory never holds a list that failed to
                // reach disk.
                atomic.finishWrite(stream)
                put(rawKey, snapshot)
            } catch (error: Exception) {
                // failWrite drops the new data and leaves the previous file in place; the error,
                // including the size-limit one, is rethrown.
                atomic.failWrite(stream)
                throw error
            }
        }
    }

    private class LimitedOutput(output: OutputStream, private val limit: Long) : FilterOutputStream(output) {
        private var count = 0L

        private fun add(size: Int) {
            count += size
            // Example: with the default limit of 64,000,000, a count of 63,999,990 plus a 16-byte
            // chunk throws before that chunk is forwarded.
            if (count > limit) throw IllegalStateException("Title library is too large to save")
        }

        override fun write(value: Int) {
            add(1)
            out.write(value)
        }

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            add(length)
            out.write(bytes, offset, length)
        }
    }

    companion object {
        private const val FOLDER_NAME = "lfx_vod_lists_v1"
        /**
         * save always writes this version; load accepts versions 1 through 2.
         */
        private const val SCHEMA_VERSION = 2
    }
}
