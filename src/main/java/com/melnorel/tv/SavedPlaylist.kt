package com.melnorel.tv

/** One playlist the user added: a stable id, its display name and the provider login. */
data class SavedPlaylist(
    val id: String,
    val name: String,
    val credentials: XtreamCredentials,
)
