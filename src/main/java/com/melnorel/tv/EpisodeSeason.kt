package com.melnorel.tv

/** Sort key for the season of an episode. */
internal val episodeSeason = VodEpisode::season
