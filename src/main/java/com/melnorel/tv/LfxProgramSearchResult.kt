/*
 * One search hit: a channel, an optional matching programme, and a display label.
 */
package com.melnorel.tv

data class LfxProgramSearchResult(val channel: TvChannel, val program: TvProgramme?, val description: String)
