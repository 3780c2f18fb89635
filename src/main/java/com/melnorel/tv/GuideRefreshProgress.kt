/*
 * Holds guide refresh counters and renders a status line. A running refresh wins; otherwise
 * playlist doubles as a marker for the completed, limited-provider or not-started states, and any
 * other value is shown as a name.
 */
package com.melnorel.tv

data class GuideRefreshProgress(
    val running: Boolean = false,
    val playlist: String = "Not started",
    val checked: Int = 0,
    val total: Int = 0,
    val updated: Int = 0,
    val errors: Int = 0,
) {
    fun label(): String = when {
        running -> "Updating $playlist EPG: $checked / $total channels"
        playlist == "Completed" -> "EPG checked • $updated channel guides changed"
        playlist == "Limited provider guide" -> "Provider has no bulk EPG • checked $checked channels (others load when opened)"
        playlist == "Not started" -> "EPG cached for 24 hours • selected playlist only"
        else -> "EPG: $playlist • $checked checked"
    }
}
