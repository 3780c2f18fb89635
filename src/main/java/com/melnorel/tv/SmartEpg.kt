/*
 * Normalizes names and ranks a channel's guide state from loaded programmes, failed channel ids
 * and the current epoch second.
 */
package com.melnorel.tv

import java.util.Locale

object SmartEpg {
    enum class Status(val label: String) {
        AVAILABLE("Guide available"),
        OUTDATED("Schedule ended"),
        NO_DATA("No listings from provider"),
        UNCHECKED("Not checked yet"),
        NETWORK_ERROR("Guide request failed"),
    }

    /**
     * Trims, collapses whitespace runs and lowercases with Locale.ROOT: "  Main   Feed " becomes
     * "main feed".
     */
    fun normalizedName(value: String): String =
        value.trim().replace(Regex("\\s+"), " ").lowercase(Locale.ROOT)

    fun status(
        channelId: Int,
        guide: Map<Int, List<TvProgramme>>,
        failed: Set<Int>,
        nowSeconds: Long,
    ): Status {
        val programmes = guide[channelId]
        // Order matters: any programme outranks a failure, and NETWORK_ERROR applies only when the
        // list is missing or empty.
        return when {
            programmes?.any { it.endEpoch > nowSeconds } == true -> Status.AVAILABLE
            programmes?.isNotEmpty() == true -> Status.OUTDATED
            channelId in failed -> Status.NETWORK_ERROR
            programmes != null -> Status.NO_DATA
            else -> Status.UNCHECKED
        }
    }
}
