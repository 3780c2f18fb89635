/*
 * Overlays manually chosen guide sources onto a guide keyed by channel id. It returns the input
 * guide itself when there are no matches and a modified copy otherwise, where each applied match
 * copies the source channel's programme list to the target.
 */
package com.melnorel.tv

internal object ManualEpgRules {
    fun apply(
        guide: Map<Int, List<TvProgramme>>,
        matches: Map<Int, Int>,
        manualFirst: Boolean,
        knownChannels: Set<Int>,
        now: Long
    ): Map<Int, List<TvProgramme>> =
        if (matches.isEmpty()) guide else guide.toMutableMap().also { target ->
            matches.forEach { (channelId, sourceId) ->
                if (channelId !in knownChannels || sourceId !in knownChannels || channelId == sourceId)
                    return@forEach
                // The source guide is used only if it still has programmes ending after now.
                val source = guide[sourceId].orEmpty()
                    .takeIf { s -> s.any { it.endEpoch > now } }
                    ?: return@forEach
                val native = guide[channelId].orEmpty()
                // When manualFirst is false, the target's own list is replaced only if none of its
                // programmes end after now.
                if (manualFirst || native.none { it.endEpoch > now }) target[channelId] = source
            }
        }
}
