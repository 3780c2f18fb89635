package com.melnorel.tv

/** How a (filtered) movie grid is arranged. Pure. */
enum class MovieSort(val label: String) {
    PROVIDER("Provider order"),
    TITLE_ASC("Title A–Z"),
    TITLE_DESC("Title Z–A"),
    YEAR_DESC("Newest year"),
    YEAR_ASC("Oldest year"),
    LAST_ADDED("Last added");

    /** Restore: unknown/missing stored value → Provider order. */
    companion object {
        /**
         * Matches the enum name exactly and case-sensitively, not the label.
         */
        fun saved(value: String?): MovieSort = entries.firstOrNull { it.name == value } ?: PROVIDER
    }

    /** Stable sort; `year` is parsed once, blank/non-numeric years sort last
     *  and are ordered by name among themselves. Provider order passes the
     *  list through untouched (and allocation-free). */
    fun arrange(titles: List<VodTitle>): List<VodTitle> {
        if (this == PROVIDER) return titles
        if (this == LAST_ADDED) return titles.sortedByDescending { it.addedAt }
        data class Entry(val title: VodTitle, val name: String, val year: Int?)
        // Only the first four characters are read, so "2019-05-01" gives 2019; values outside
        // 1000..2999 count as no year.
        val keyed = titles.map { title ->
            Entry(
                title,
                VodSearch.normalized(title.name),
                title.year.take(4).toIntOrNull()?.takeIf { it in 1000..2999 },
            )
        }
        val ordered = when (this) {
            TITLE_ASC -> keyed.sortedBy { it.name }
            TITLE_DESC -> keyed.sortedByDescending { it.name }
            // false sorts before true, so titles without a year come last here and in YEAR_ASC.
            YEAR_DESC -> keyed.sortedWith(compareBy<Entry> { it.year == null }.thenByDescending { it.year }.thenBy { it.name })
            YEAR_ASC -> keyed.sortedWith(compareBy<Entry> { it.year == null }.thenBy { it.year }.thenBy { it.name })
            // Unreachable because both return early above, but the when must stay exhaustive.
            PROVIDER, LAST_ADDED -> error("Provider order needs no sorting")
        }
        return ordered.map { it.title }
    }
}
