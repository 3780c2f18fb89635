package com.melnorel.tv

/**
 * Pure merge of playlist snapshots into a single channel list, dropping
 * duplicate channel ids and channels in hidden or blocked categories.
 */
object UnifiedGuideIndex {
    /**
     * Duplicates are removed per source before hiding, so a hidden first copy also drops a later
     * visible one. The same id in different sources is kept.
     */
    fun merge(sources: List<UnifiedPlaylistSource>): List<UnifiedLiveChannel> = sources.flatMap { source ->
        source.channels
            .distinctBy { it.id }
            .filter { channel ->
                channel.categoryId !in source.hiddenCategoryIds && channel.categoryId !in source.blockedCategoryIds
            }
            .map { channel ->
                UnifiedLiveChannel(
                    playlistId = source.playlistId,
                    playlistName = source.playlistName,
                    channel = channel,
                    programmes = source.epg[channel.id].orEmpty(),
                    favorite = channel.id in source.favorites,
                )
            }
    }
}
