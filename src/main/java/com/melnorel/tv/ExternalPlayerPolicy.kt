package com.melnorel.tv

object ExternalPlayerPolicy {
    // Paths ending in .ts are offered as MPEG-TS; anything else is treated as an
    // HLS playlist. The wildcard comes last as a general video fallback.
    fun mimeTypes(path: String?): List<String> {
        // A null path falls to the HLS list; lowercasing lets ".TS" match too.
        val lowerPath = path?.lowercase().orEmpty()
        return if (lowerPath.endsWith(".ts")) {
            listOf("video/mp2t", "video/*")
        } else {
            listOf("application/vnd.apple.mpegurl", "application/x-mpegURL", "video/*")
        }
    }

    /**
     * The first entry per package wins, so its earlier MIME type is kept; dedupe runs before
     * sorting.
     */
    fun visiblePlayers(matches: List<ExternalVideoPlayer>): List<ExternalVideoPlayer> {
        val uniquePackages = java.util.HashSet<String>()
        return matches
            .filter { uniquePackages.add(it.packageName) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
    }
}
