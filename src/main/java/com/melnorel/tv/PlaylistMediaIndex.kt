/*
 * Groups a playlist's categories by section and answers lookups by section key.
 */
package com.melnorel.tv

data class PlaylistMediaIndex(
    val tvGroups: List<TvCategory> = emptyList(),
    val liveCount: Int = 0,
    val movieGroups: List<TvCategory> = emptyList(),
    val seriesGroups: List<TvCategory> = emptyList(),
) {
    /**
     * Live TV is judged by liveCount rather than by its groups, so TV groups with a zero count
     * still report no content; unknown keys give false.
     */
    fun hasContent(section: String): Boolean = when (section) {
        "tv" -> liveCount > 0
        "series" -> seriesGroups.isNotEmpty()
        "movies" -> movieGroups.isNotEmpty()
        else -> false
    }

    fun categories(section: String): List<TvCategory> = when (section) {
        "tv" -> tvGroups
        "series" -> seriesGroups
        "movies" -> movieGroups
        else -> emptyList()
    }
}
