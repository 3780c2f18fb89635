// A stand-in for the user's IPTV provider (an "Xtream Codes" style server), for local runs and tests: it is not the real service.
package com.melnorel.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves a small catalogue (see catalogue.txt next to this file) the way the app's XtreamClient and
 * M3uPlaylist read a provider. Run: {@code java stubs/provider/ProviderStandIn.java [port] [catalogue path]}.
 *
 * <ul>
 * <li>{@code /player_api.php?username=&password=[&action=]}: no action gives user_info + server_info; a wrong
 *     login answers {@code {"user_info":{"auth":0}}} (HTTP 200) for every action, as real panels do.</li>
 * <li>{@code /xmltv.php}, {@code /get.php?type=m3u_plus&output=ts|m3u8} (login), {@code /playlist.m3u} (no login).</li>
 * <li>{@code /live|movie|series/{user}/{pass}/{id}.{ext}}: 401 bad login, 404 unknown id, 503 when streams are
 *     disabled, else a small body (.ts: generated 188-byte packets; .m3u8: a tiny HLS media playlist).</li>
 * </ul>
 * Like real panels, category_id and added are JSON strings, and stream_id is a string for even channel ids and a
 * number for odd ones. The guide is computed from the clock on every request.
 */
public final class ProviderStandIn {
    public static final Path DEFAULT_CATALOGUE = Path.of("stubs/provider/catalogue.txt");
    private static final long HOUR = 3600, DAY = 86_400;
    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss '+0000'").withZone(ZoneOffset.UTC);
    private static final byte[] TS_BYTES = transportStream(24);

    private final Catalogue cat;
    private final HttpServer http;
    private final ExecutorService pool;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final long startedAt = System.currentTimeMillis() / 1000;
    private volatile boolean streamsEnabled = true;
    private volatile boolean verbose;

    private ProviderStandIn(Catalogue cat, HttpServer http, ExecutorService pool) {
        this.cat = cat;
        this.http = http;
        this.pool = pool;
    }

    /** Starts serving {@code catalogue} on 127.0.0.1:{@code port} (0 picks a free port). */
    public static ProviderStandIn start(int port, Path catalogue) throws IOException {
        Catalogue cat = Catalogue.load(catalogue);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "provider-stand-in");
            t.setDaemon(true);
            return t;
        });
        ProviderStandIn server = new ProviderStandIn(cat, http, pool);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** Live, thread-safe log of every request's raw path and query, oldest first (tests may clear() it). */
    public List<String> requests() { return requests; }

    /** When false, every stream URL answers 503. */
    public void setStreamsEnabled(boolean enabled) { streamsEnabled = enabled; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        Path catalogue = args.length > 1 ? Path.of(args[1]) : DEFAULT_CATALOGUE;
        ProviderStandIn server = start(port, catalogue);
        server.verbose = true;
        Catalogue c = server.cat;
        String login = "username=" + enc(c.user) + "&password=" + enc(c.pass);
        System.out.println("Provider stand-in (not the real service) on " + server.baseUrl() + " with catalogue " + catalogue);
        System.out.println("  login:    " + c.user + " / " + c.pass);
        System.out.println("  api:      " + server.baseUrl() + "/player_api.php?" + login);
        System.out.println("  m3u:      " + server.baseUrl() + "/get.php?" + login + "&type=m3u_plus&output=ts  or  " + server.baseUrl() + "/playlist.m3u");
        System.out.println("  xmltv:    " + server.baseUrl() + "/xmltv.php?" + login);
        System.out.println("Ctrl-C stops it.");
    }

    // ---- HTTP plumbing ----

    private record Reply(int status, String type, byte[] body) {}

    private static Reply text(int status, String body) { return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8)); }
    private static Reply json(Object value) { return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8)); }

    private void handle(HttpExchange ex) throws IOException {
        String rawQuery = ex.getRequestURI().getRawQuery();
        String logged = ex.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery);
        requests.add(logged);
        Reply reply;
        try {
            reply = route(ex, rawQuery);
        } catch (IllegalArgumentException e) {
            reply = text(400, "Bad request");
        } catch (RuntimeException e) {
            reply = text(500, "Stand-in error: " + e);
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + logged + " -> " + reply.status);
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
            if (!head) ex.getResponseBody().write(reply.body);
        } finally {
            ex.close();
        }
    }

    /** URLs handed out point back at whatever host:port the client used (e.g. 10.0.2.2 from an emulator). */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null && host.matches("[A-Za-z0-9.\\-\\[\\]:]+") ? "http://" + host : baseUrl();
    }

    private Reply route(HttpExchange ex, String rawQuery) {
        String method = ex.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) return text(405, "Method not allowed");
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = query(rawQuery);
        String base = base(ex);
        boolean loggedIn = cat.user.equals(q.get("username")) && cat.pass.equals(q.get("password"));
        switch (path) {
            case "/player_api.php":
                return loggedIn ? playerApi(q, base) : json(map("user_info", map("auth", 0)));
            case "/xmltv.php":
                return loggedIn ? new Reply(200, "application/xml; charset=utf-8", xmltv(now()).getBytes(StandardCharsets.UTF_8)) : text(401, "Unauthorized");
            case "/get.php":
                if (!loggedIn) return text(401, "Unauthorized");
                String output = q.getOrDefault("output", "ts");
                return m3u(base, output.equals("m3u8") || output.equals("hls") ? "m3u8" : "ts");
            case "/playlist.m3u":
                return m3u(base, "ts");
            default:
                String[] parts = path.split("/");
                if (parts.length == 5 && List.of("live", "movie", "series").contains(parts[1])) {
                    return stream(parts[1], dec(parts[2]), dec(parts[3]), dec(parts[4]), base);
                }
                return text(404, "Not found");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
        return q;
    }

    // The client form-encodes credentials (space -> "+") in queries and in stream paths alike.
    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    private static long now() { return System.currentTimeMillis() / 1000; }

    // ---- player_api.php ----

    private Reply playerApi(Map<String, String> q, String base) {
        String filter = q.get("category_id");
        switch (q.getOrDefault("action", "")) {
            case "": return json(loginInfo(base));
            case "get_live_categories": return json(categories(cat.liveCategories));
            case "get_vod_categories": return json(categories(cat.vodCategories));
            case "get_series_categories": return json(categories(cat.seriesCategories));
            case "get_live_streams": {
                List<Object> out = new ArrayList<>();
                for (Channel c : cat.channels) if (filter == null || filter.equals(c.categoryId)) out.add(liveStream(c, base));
                return json(out);
            }
            case "get_vod_streams": {
                List<Object> out = new ArrayList<>();
                for (Movie m : cat.movies) if (filter == null || filter.equals(m.categoryId)) out.add(vodStream(m, base));
                return json(out);
            }
            case "get_series": {
                List<Object> out = new ArrayList<>();
                for (Series s : cat.series) if (filter == null || filter.equals(s.categoryId)) out.add(seriesInfo(s, base));
                return json(out);
            }
            case "get_vod_info": return json(vodInfo(q.get("vod_id"), base));
            case "get_series_info": return json(seriesDetail(q.get("series_id"), base));
            case "get_short_epg": return json(epg(q.get("stream_id"), false, parseInt(q.get("limit"), 4)));
            case "get_simple_data_table": return json(epg(q.get("stream_id"), true, Integer.MAX_VALUE));
            default: return json(List.of()); // real panels answer [] to actions they don't know
        }
    }

    private Map<String, Object> loginInfo(String base) {
        long now = now();
        String hostPort = base.substring("http://".length());
        int colon = hostPort.lastIndexOf(':');
        // active_cons is always "0" and max_connections is only reported. No request here counts
        // or limits how many streams a login has open, unlike a real Xtream Codes panel, which
        // enforces the account's connection limit.
        return map(
            "user_info", map("username", cat.user, "password", cat.pass, "message", "Stand-in provider: not the real service",
                "auth", 1, "status", "Active", "exp_date", String.valueOf(startedAt + cat.expiryDays * DAY),
                "is_trial", "0", "active_cons", "0", "created_at", String.valueOf(startedAt - 200 * DAY),
                "max_connections", String.valueOf(cat.maxConnections), "allowed_output_formats", List.of("m3u8", "ts")),
            "server_info", map("url", colon > 0 ? hostPort.substring(0, colon) : hostPort,
                "port", colon > 0 ? hostPort.substring(colon + 1) : "80", "https_port", "443", "server_protocol", "http",
                "rtmp_port", "8880", "timezone", ZoneId.systemDefault().getId(), "timestamp_now", now,
                "time_now", LOCAL_TIME.format(Instant.ofEpochSecond(now))));
    }

    private static List<Object> categories(List<Category> list) {
        List<Object> out = new ArrayList<>();
        for (Category c : list) out.add(map("category_id", c.id, "category_name", c.name, "parent_id", 0));
        return out;
    }

    private String added(int id) { return String.valueOf(startedAt - (id % 50 + 1) * DAY); }
    /**
     * No route here serves /art/ paths: route() splits "/art/channel-1.png" into three parts,
     * which falls through to 404. So every icon, cover and image URL built with this helper
     * answers 404 from this server, unlike a real provider, whose artwork URLs return images.
     */
    private static String art(String base, String kind, Object id) { return base + "/art/" + kind + "-" + id + ".png"; }

    private Map<String, Object> liveStream(Channel c, String base) {
        // tv_archive and tv_archive_duration are always 0 here, and no archive or timeshift route
        // exists, so no channel offers catch-up. A real panel can enable an archive per channel.
        return map("num", cat.channels.indexOf(c) + 1, "name", c.name, "stream_type", "live",
            "stream_id", c.id % 2 == 0 ? String.valueOf(c.id) : c.id, "stream_icon", art(base, "channel", c.id),
            "epg_channel_id", c.epgId.isEmpty() ? null : c.epgId, "added", added(c.id), "category_id", c.categoryId,
            "custom_sid", "", "tv_archive", 0, "direct_source", "", "tv_archive_duration", 0);
    }

    private Map<String, Object> vodStream(Movie m, String base) {
        return map("num", cat.movies.indexOf(m) + 1, "name", m.name, "stream_type", "movie", "stream_id", m.id,
            "stream_icon", art(base, "movie", m.id), "rating", m.rating, "rating_5based", rating5(m.rating),
            "added", added(m.id), "category_id", m.categoryId, "container_extension", m.ext,
            "year", m.release.substring(0, 4), "custom_sid", "", "direct_source", "");
    }

    private Map<String, Object> seriesInfo(Series s, String base) {
        return map("num", cat.series.indexOf(s) + 1, "name", s.name, "series_id", s.id, "cover", art(base, "series", s.id),
            "plot", s.plot, "cast", s.cast, "director", s.director, "genre", s.genre, "releaseDate", s.release,
            "last_modified", added(s.id), "rating", s.rating, "rating_5based", rating5(s.rating), "backdrop_path", List.of(),
            "youtube_trailer", "", "episode_run_time", "45", "category_id", s.categoryId);
    }

    private static double rating5(String rating) { return Math.round(Double.parseDouble(rating) * 5) / 10.0; }

    private Map<String, Object> vodInfo(String id, String base) {
        for (Movie m : cat.movies) {
            if (!String.valueOf(m.id).equals(id)) continue;
            String duration = String.format("%02d:%02d:00", m.minutes / 60, m.minutes % 60);
            return map(
                "info", map("name", m.name, "o_name", m.name, "movie_image", art(base, "movie", m.id), "cover_big", art(base, "movie", m.id),
                    "releasedate", m.release, "year", m.release.substring(0, 4), "plot", m.plot, "description", m.plot,
                    "genre", m.genre, "director", m.director, "cast", m.cast, "actors", m.cast, "rating", m.rating,
                    "duration_secs", m.minutes * 60, "duration", duration, "youtube_trailer", "", "backdrop_path", List.of()),
                "movie_data", map("stream_id", m.id, "name", m.name, "added", added(m.id), "category_id", m.categoryId,
                    "container_extension", m.ext, "custom_sid", "", "direct_source", ""));
        }
        return map("info", List.of(), "movie_data", List.of());
    }

    private Map<String, Object> seriesDetail(String id, String base) {
        for (Series s : cat.series) {
            if (!String.valueOf(s.id).equals(id)) continue;
            Map<String, Object> episodes = new LinkedHashMap<>();
            for (Episode e : cat.episodes) {
                if (e.seriesId != s.id) continue;
                @SuppressWarnings("unchecked")
                List<Object> season = (List<Object>) episodes.computeIfAbsent(String.valueOf(e.season), k -> new ArrayList<>());
                season.add(map("id", e.id, "episode_num", e.number, "title", e.title, "container_extension", e.ext,
                    "info", map("plot", e.plot, "movie_image", art(base, "episode", e.id), "duration_secs", e.minutes * 60,
                        "duration", String.format("00:%02d:00", e.minutes), "rating", s.rating),
                    "custom_sid", "", "added", added(s.id), "season", e.season, "direct_source", ""));
            }
            List<Object> seasons = new ArrayList<>();
            for (Map.Entry<String, Object> season : episodes.entrySet()) {
                seasons.add(map("season_number", Integer.parseInt(season.getKey()), "name", "Season " + season.getKey(),
                    "episode_count", ((List<?>) season.getValue()).size(), "air_date", s.release, "cover", art(base, "series", s.id)));
            }
            return map("seasons", seasons, "info", seriesInfo(s, base), "episodes", episodes);
        }
        return map("seasons", List.of(), "info", List.of(), "episodes", List.of());
    }

    private static int parseInt(String s, int fallback) {
        try { return s == null ? fallback : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    // ---- guide ----

    private record Programme(String id, String title, String description, long start, long stop) {}

    /**
     * Slots of the channel's length from 3 h before now (aligned to the half hour) until 9 h after now. The slot
     * on air now gets titles[0], the next titles[1], and so on, cycling (earlier slots count backwards).
     */
    static List<Programme> guide(Channel c, long now) {
        List<Programme> out = new ArrayList<>();
        if (c.epgId.isEmpty() || c.titles.isEmpty()) return out;
        // Programmes are made up from the catalogue's title list and the current clock rather than
        // read from any schedule. The same channel therefore gets different slot times and title
        // positions as requests move through the day, whereas a real provider returns the listings
        // it actually holds.
        long slot = c.slotMinutes * 60L, first = now / 1800 * 1800 - 3 * HOUR;
        long current = (now - first) / slot;
        for (long k = 0, start = first; start < now + 9 * HOUR; k++, start += slot) {
            String title = c.titles.get((int) Math.floorMod(k - current, (long) c.titles.size()));
            String desc = title.contains(" vs ") ? "Live coverage of " + title + " on " + c.name + "." : title + " on " + c.name + ".";
            out.add(new Programme(c.id + "-" + start, title, desc, start, start + slot));
        }
        return out;
    }

    private Map<String, Object> epg(String streamId, boolean all, int limit) {
        List<Object> listings = new ArrayList<>();
        long now = now();
        for (Channel c : cat.channels) {
            if (!String.valueOf(c.id).equals(streamId)) continue;
            for (Programme p : guide(c, now)) {
                if (listings.size() >= limit) break;
                if (!all && p.stop <= now) continue; // short EPG: what is on now and what comes next
                Map<String, Object> item = map("id", p.id, "epg_id", c.epgId, "title", b64(p.title), "lang", "en",
                    "start", LOCAL_TIME.format(Instant.ofEpochSecond(p.start)), "end", LOCAL_TIME.format(Instant.ofEpochSecond(p.stop)),
                    "description", b64(p.description), "channel_id", c.epgId,
                    "start_timestamp", String.valueOf(p.start), "stop_timestamp", String.valueOf(p.stop));
                if (all) {
                    item.put("now_playing", p.start <= now && now < p.stop ? 1 : 0);
                    item.put("has_archive", 0);
                }
                listings.add(item);
            }
        }
        return map("epg_listings", listings);
    }

    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    private String xmltv(long now) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n")
            .append("<tv generator-info-name=\"ProviderStandIn\">\n");
        for (Channel c : cat.channels) {
            if (c.epgId.isEmpty()) continue;
            x.append("  <channel id=\"").append(xml(c.epgId)).append("\"><display-name>").append(xml(c.name)).append("</display-name></channel>\n");
        }
        for (Channel c : cat.channels) {
            for (Programme p : guide(c, now)) {
                x.append("  <programme start=\"").append(XMLTV_TIME.format(Instant.ofEpochSecond(p.start)))
                    .append("\" stop=\"").append(XMLTV_TIME.format(Instant.ofEpochSecond(p.stop)))
                    .append("\" channel=\"").append(xml(c.epgId)).append("\">\n")
                    .append("    <title lang=\"en\">").append(xml(p.title)).append("</title>\n")
                    .append("    <desc lang=\"en\">").append(xml(p.description)).append("</desc>\n  </programme>\n");
            }
        }
        return x.append("</tv>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    // ---- playlist and streams ----

    private Reply m3u(String base, String ext) {
        String login = enc(cat.user) + "/" + enc(cat.pass);
        StringBuilder m = new StringBuilder("#EXTM3U url-tvg=\"").append(base).append("/xmltv.php?username=")
            .append(enc(cat.user)).append("&password=").append(enc(cat.pass)).append("\"\n");
        for (Channel c : cat.channels) {
            String group = "";
            for (Category g : cat.liveCategories) if (g.id.equals(c.categoryId)) group = g.name;
            m.append("#EXTINF:-1 tvg-id=\"").append(attr(c.epgId)).append("\" tvg-name=\"").append(attr(c.name))
                .append("\" tvg-logo=\"").append(art(base, "channel", c.id)).append("\" group-title=\"").append(attr(group))
                .append("\",").append(c.name).append('\n')
                .append(base).append("/live/").append(login).append('/').append(c.id).append('.').append(ext).append('\n');
        }
        return new Reply(200, "audio/x-mpegurl; charset=utf-8", m.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String attr(String s) { return s.replace('"', '\''); }

    private Reply stream(String kind, String user, String pass, String file, String base) {
        if (!streamsEnabled) return text(503, "Service unavailable");
        if (!cat.user.equals(user) || !cat.pass.equals(pass)) return text(401, "Unauthorized");
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot), ext = dot < 0 ? "ts" : file.substring(dot + 1);
        boolean known = switch (kind) {
            case "live" -> cat.channels.stream().anyMatch(c -> String.valueOf(c.id).equals(id));
            case "movie" -> cat.movies.stream().anyMatch(m -> String.valueOf(m.id).equals(id));
            default -> cat.episodes.stream().anyMatch(e -> e.id.equals(id));
        };
        if (!known) return text(404, "Unknown stream " + id);
        if (ext.equals("m3u8")) {
            // A live window slides every 6 s; VOD is a fixed three-segment playlist.
            long seq = kind.equals("live") ? now() / 6 : 0;
            // stream() never reads the segment query parameter, so every segment URL in this
            // playlist returns the same bytes, whatever its number; a real provider serves
            // distinct media for each segment.
            String segment = base + "/" + kind + "/" + enc(user) + "/" + enc(pass) + "/" + enc(id) + ".ts?segment=";
            StringBuilder h = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
            for (long i = seq; i < seq + 3; i++) h.append("#EXTINF:6.0,\n").append(segment).append(i).append('\n');
            if (!kind.equals("live")) h.append("#EXT-X-ENDLIST\n");
            return new Reply(200, "application/vnd.apple.mpegurl", h.toString().getBytes(StandardCharsets.UTF_8));
        }
        String type = switch (ext) {
            case "ts" -> "video/mp2t";
            case "mp4" -> "video/mp4";
            case "mkv" -> "video/x-matroska";
            default -> "application/octet-stream";
        };
        // Every .ts, .mp4 and .mkv request gets the same 24 MPEG-TS null packets (24 × 188 = 4512
        // bytes), which carry no audio or video. A real provider sends the stream's actual media.
        // So an .mp4 or .mkv body here is not a valid file of that type, and each HLS segment is
        // identical to the others.
        return new Reply(200, type, TS_BYTES); // placeholder bytes; only .ts is shaped like real media
    }

    /** {@code packets} MPEG-TS null packets (188 bytes, sync byte 0x47, PID 0x1FFF) with a running continuity counter. */
    private static byte[] transportStream(int packets) {
        byte[] b = new byte[packets * 188];
        for (int p = 0; p < packets; p++) {
            int o = p * 188;
            b[o] = 0x47; b[o + 1] = 0x1F; b[o + 2] = (byte) 0xFF; b[o + 3] = (byte) (0x10 | (p & 0x0F));
            for (int i = 4; i < 188; i++) b[o + i] = (byte) 0xFF;
        }
        return b;
    }

    // ---- JSON ----

    /** Insertion-ordered map from alternating keys and values; a null value is written as JSON null. */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static final class Json {
        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String s) {
                quote(sb, s);
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else if (v instanceof Map<?, ?> m) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof Collection<?> c) {
                sb.append('[');
                boolean first = true;
                for (Object o : c) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else {
                throw new IllegalStateException("No JSON form for " + v.getClass());
            }
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> {
                        if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                    }
                }
            }
            sb.append('"');
        }
    }

    // ---- catalogue ----

    record Category(String id, String name) {}
    record Channel(int id, String categoryId, String name, String epgId, int slotMinutes, List<String> titles) {}
    record Movie(int id, String categoryId, String name, String release, String rating, String genre, String director,
                 String cast, int minutes, String ext, String plot) {}
    record Series(int id, String categoryId, String name, String release, String rating, String genre, String director,
                  String cast, String plot) {}
    record Episode(int seriesId, int season, int number, String id, String title, int minutes, String ext, String plot) {}

    static final class Catalogue {
        String user = "", pass = "";
        int expiryDays = 30, maxConnections = 1;
        final List<Category> liveCategories = new ArrayList<>(), vodCategories = new ArrayList<>(), seriesCategories = new ArrayList<>();
        final List<Channel> channels = new ArrayList<>();
        final List<Movie> movies = new ArrayList<>();
        final List<Series> series = new ArrayList<>();
        final List<Episode> episodes = new ArrayList<>();

        /** Reads the "record|field|field..." format described at the top of catalogue.txt. */
        static Catalogue load(Path path) throws IOException {
            Catalogue c = new Catalogue();
            int lineNo = 0;
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                lineNo++;
                if (line.isBlank() || line.stripLeading().startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
                try {
                    switch (f[0]) {
                        case "login" -> { c.user = f[1]; c.pass = f[2]; }
                        case "account" -> { c.expiryDays = Integer.parseInt(f[1]); c.maxConnections = Integer.parseInt(f[2]); }
                        case "live_category" -> c.liveCategories.add(new Category(f[1], f[2]));
                        case "vod_category" -> c.vodCategories.add(new Category(f[1], f[2]));
                        case "series_category" -> c.seriesCategories.add(new Category(f[1], f[2]));
                        case "channel" -> {
                            List<String> titles = new ArrayList<>();
                            for (String t : rest(f, 6).split(";")) if (!t.isBlank()) titles.add(t.trim());
                            c.channels.add(new Channel(Integer.parseInt(f[1]), f[2], f[3], f[4], Integer.parseInt(f[5]), titles));
                        }
                        case "movie" -> c.movies.add(new Movie(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], f[6], f[7], f[8],
                            Integer.parseInt(f[9]), f[10], rest(f, 11)));
                        case "series" -> c.series.add(new Series(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], f[6], f[7], f[8], rest(f, 9)));
                        case "episode" -> c.episodes.add(new Episode(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                            f[4], f[5], Integer.parseInt(f[6]), f[7], rest(f, 8)));
                        default -> throw new IllegalArgumentException("unknown record " + f[0]);
                    }
                } catch (RuntimeException e) {
                    throw new IOException(path + ":" + lineNo + ": " + e.getMessage(), e);
                }
            }
            if (c.user.isEmpty() || c.pass.isEmpty()) throw new IOException(path + ": no login|user|password line");
            return c;
        }

        /** Field {@code from} to the end of the line, so the last field may itself contain "|". */
        private static String rest(String[] f, int from) {
            return String.join("|", List.of(f).subList(from, f.length));
        }
    }
}
