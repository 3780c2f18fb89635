/*
 * Sort comparator that ranks both channels again on every call, using mappings, guide and now.
 */
package com.melnorel.tv

// Orders channels: mapped ones first, then those with no programme still running, then the rest.
internal class ManualEpgChannelComparator(
    private val mappings: Map<Int, *>,
    private val guide: Map<Int, List<TvProgramme>>,
    private val now: Long
) : Comparator<TvChannel> {
    override fun compare(first: TvChannel, second: TvChannel): Int {
        // Lower ranks sort first: mapped 0, stale 1, live 2. An unmapped channel whose programmes
        // all end at or before now is stale.
        val staleRank = 1
        val liveRank = 2
        val mappedRank = 0
        val firstRank = if (mappings.containsKey(first.id)) {
            mappedRank
        } else {
            // A channel with no guide entry has no running programme, so it ranks as stale.
            val programmes = guide[first.id] ?: emptyList()
            if (programmes.any { it.endEpoch > now }) liveRank else staleRank
        }
        val secondRank = if (mappings.containsKey(second.id)) {
            mappedRank
        } else {
            val programmes = guide[second.id] ?: emptyList()
            if (programmes.any { it.endEpoch > now }) liveRank else staleRank
        }
        return compareValues(firstRank, secondRank)
    }
}
