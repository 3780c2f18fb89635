/*
 * Downloads an XMLTV guide over HTTP and turns its programme entries into schedules keyed by
 * TvChannel id. download first builds two lookups from the channels: explicit epgId tags and
 * titles that are unique after normalization. It then streams the response through a byte cap into
 * a pull parser, gunzipping it when the body starts with the gzip magic bytes. Channel elements
 * record the known names each tag carries, so a programme matches by name only if its channel
 * element came earlier in the file. Kept entries are buffered per tag, then mapped to ids,
 * deduplicated, sorted and capped.
 */
package com.melnorel.tv

import android.util.Xml
import java.io.BufferedInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

class ExternalXmltvClient(private val url: String) {
    suspend fun download(channels: List<TvChannel>): Map<Int, List<TvProgramme>> = withContext(Dispatchers.IO) {
        // Blank tags and the literal "null" are dropped. Tags are compared trimmed and lowercased,
        // and several channels may share one tag, so each tag maps to a list of ids.
        val candidates = channels.filter { it.epgId.trim().isNotEmpty() && !it.epgId.equals("null", true) }
        val explicit = candidates.groupBy { it.epgId.trim().lowercase() }.mapValues { (_, v) -> v.map(TvChannel::id) }
        // Only normalized titles that are nonempty and belong to exactly one channel can be used
        // for name matching.
        val byName = channels.groupBy { SmartEpg.normalizedName(it.title) }.filter { it.key.isNotEmpty() && it.value.size == 1 }.mapValues { (_, v) -> v.single().id }
        // nameToTag keeps the first tag that claimed a name. A later, different tag marks that
        // name ambiguous.
        val nameToTag = mutableMapOf<String, String>(); val ambiguous = mutableSetOf<String>()
        val tagNames = mutableMapOf<String, MutableSet<String>>(); val raw = mutableMapOf<String, MutableList<TvProgramme>>()
        var matched = 0; var accepted = 0; val now = System.currentTimeMillis()/1000L
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { isLenient = false; timeZone = TimeZone.getTimeZone("UTC") }
        val fmtNoZone = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { isLenient = false; timeZone = TimeZone.getTimeZone("UTC") }
        // Values of 14 characters or fewer are parsed as zoneless UTC; longer ones must carry an
        // offset. Null or unparseable input yields 0.
        fun epoch(v: String?) = runCatching { val x = (v ?: "").trim(); (if (x.length <= 14) fmtNoZone else fmt).parse(x)?.let { it.time/1000L } }.getOrNull() ?: 0L
        val conn = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout=7_000; readTimeout=18_000; requestMethod="GET"; instanceFollowRedirects=true; setRequestProperty("Accept","application/xml, text/xml, application/gzip"); setRequestProperty("Accept-Encoding","gzip") }
        try {
            if (conn.responseCode !in 200..299) error("XMLTV source returned HTTP ${conn.responseCode}")
            // mark(2) lets reset push the two peeked bytes back, so the decoder or parser reads
            // from the first byte.
            val bf = BufferedInputStream(conn.inputStream).apply { mark(2) }
            val b1 = bf.read(); val b2 = bf.read(); bf.reset()
            // Detect gzip by its magic bytes rather than trusting the response headers
            val input0 = if (b1 == 0x1F && b2 == 0x8B) GZIPInputStream(bf) else bf
            // The cap wraps the gzip stream, so it limits decompressed bytes.
            LimitedInput(input0, 130L*1024L*1024L).buffered().use { stream ->
                val parser = Xml.newPullParser(); parser.setInput(stream, "UTF-8")
                // keep is recomputed at each programme start. It requires stop after start, an end
                // no earlier than two hours ago and a start within the next 259,200 seconds (72
                // hours).
                var event=parser.eventType; var channelTag=""; var currentTag=""; var title=""; var desc=""; var start=0L; var stop=0L; var inChannel=false; var keep=false
                var steps=0
                // matched counts every programme element, kept or not, so parsing stops after
                // 450,000 of them.
                while (event != XmlPullParser.END_DOCUMENT && matched < 450_000) {
                    // Cancellation is checked once every 256 events.
                    if (++steps % 256 == 0) coroutineContext.ensureActive()
                    when(event){
                        XmlPullParser.START_TAG -> when(parser.name){
                            "channel" -> { channelTag=(parser.getAttributeValue(null,"id")?:"").trim().lowercase(); inChannel=true; if(channelTag.isNotEmpty() && tagNames[channelTag]==null) tagNames[channelTag]=mutableSetOf() }
                            // A display name maps a tag to a channel only if no other tag claims the same name
                            "display-name" -> if(inChannel && channelTag.isNotEmpty()){ val displayName=SmartEpg.normalizedName(parser.nextText()); if(byName.containsKey(displayName)){ tagNames.getOrPut(channelTag){mutableSetOf()}.add(displayName); val knownTag=nameToTag[displayName]; if(knownTag==null) nameToTag[displayName]=channelTag else if(knownTag!=channelTag) ambiguous.add(displayName) } }
                            "programme" -> { matched++; currentTag=(parser.getAttributeValue(null,"channel")?:"").trim().lowercase(); start=epoch(parser.getAttributeValue(null,"start")); stop=epoch(parser.getAttributeValue(null,"stop")); val unambiguousName=tagNames[currentTag]?.any{it !in ambiguous}==true; keep=currentTag.isNotEmpty() && (explicit.containsKey(currentTag)||unambiguousName) && stop>start && stop>now-7_200 && start<now+259_200; title=""; desc="" }
                            "title" -> if(keep) title=parser.nextText().trim().take(160)
                            "desc" -> if(keep) desc=parser.nextText().trim().take(400)
                        }
                        // At most 50,000 entries are stored overall and 64 per tag. A blank title
                        // becomes a placeholder.
                        XmlPullParser.END_TAG -> { if(parser.name=="channel") inChannel=false; if(parser.name=="programme" && keep && accepted<50_000){ val list=raw.getOrPut(currentTag){mutableListOf()}; if(list.size<64){ list.add(TvProgramme(title.ifBlank{"Untitled programme"}, start, stop, desc)); accepted++ }; keep=false } }
                    }; event=parser.next()
                }
            }
        } finally { conn.disconnect() }
        // An explicit tag wins. Otherwise the tag's non-ambiguous names must resolve to exactly
        // one channel, or its programmes are dropped.
        raw.mapValues { (tag,list) ->
            val ids = explicit[tag] ?: (tagNames[tag].orEmpty().filterNot(ambiguous::contains).mapNotNull(byName::get).distinct().takeIf { it.size==1 }.orEmpty())
            ids to list
        }.flatMap { (_, tagged) -> tagged.second.flatMap { p -> tagged.first.map { it to p } } }
            .groupBy({it.first},{it.second}).mapValues { (_,v)->(v.distinctBy{it.startEpoch to it.name}.sortedBy{it.startEpoch}.take(64)) }
    }
    /**
     * Counts the bytes returned by both read overloads and throws once the total passes the limit.
     * End-of-stream (-1) adds nothing.
     */
    private class LimitedInput(input: InputStream,private val limit:Long): FilterInputStream(input){private var total=0L
        private fun account(count:Int){if(count>0){total+=count;if(total>limit)error("XMLTV file exceeds the safety limit")}}
        override fun read():Int=super.read().also{if(it>=0)account(1)}
        override fun read(b:ByteArray,off:Int,len:Int):Int=super.read(b,off,len).also{account(it)}
    }
}
