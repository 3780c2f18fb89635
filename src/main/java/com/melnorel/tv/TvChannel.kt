package com.melnorel.tv

// ── Data models ───────────────────────────────────────────────────────────────

data class TvChannel(
    val id: Int,
    val title: String,
    val categoryId: String,
    val logo: String,
    val number: Int,
    /** Feed-scoped EPG key; blank when the feed omits it. */
    val epgId: String = "",
    /** Direct stream URL; blank when not set. */
    val directUrl: String = "",
)
