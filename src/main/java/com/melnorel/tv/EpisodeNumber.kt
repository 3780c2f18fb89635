package com.melnorel.tv

/** Sort key for episodes within a season. */
internal val episodeNumber = VodEpisode::number
