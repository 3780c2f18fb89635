/*
 * Collects live channels for split-screen choice from each playlist whose live section is enabled.
 * It skips hidden categories and pairs each channel with a ts stream URL and a label made of its
 * title followed by its category name.
 */
package com.melnorel.tv

suspend fun NativeTvNavigationActivity.splitScreenChoices(
    profiles: List<SavedPlaylist>,
    activity: NativeTvNavigationActivity
): List<LfxSplitChannel> = profiles
    .filter { activity.categoryPreferences.sectionEnabled(it.id, "live") }
    .flatMap { playlist ->
        val snapshot = activity.cache.peek(playlist.id)
        // Channels prefer the active playlist's in-memory list, while the categories on the next
        // line prefer the cached snapshot.
        val streams = if (playlist.id == activity.activePlaylist?.id) activity.channelData else snapshot?.channels.orEmpty()
        val categories = snapshot?.categories ?: if (playlist.id == activity.activePlaylist?.id) activity.categoryData else emptyList()
        // A channel titled News whose category is unknown gets the label News followed by a
        // trailing space.
        val categoryNames = categories.associate { category -> category.id to category.name }
        val hidden = activity.categoryPreferences.hidden(playlist.id, "live")
        val client = XtreamClient(playlist.credentials)
        streams.filterNot { it.categoryId in hidden }.mapNotNull { channel ->
            // Channels whose stream URL cannot be built are skipped.
            runCatching {
                LfxSplitChannel(
                    playlist.id,
                    playlist.name,
                    channel,
                    client.streamUrl(channel, "ts"),
                    "${channel.title} ${categoryNames[channel.categoryId].orEmpty()}"
                )
            }.getOrNull()
        }
    }
