/*
 * Holds the selectable colour palettes and the current choice as Compose state, so anything
 * reading accent, background or surface recomposes when the choice changes. load restores the
 * saved id from private shared preferences, and change checks, applies and saves a new one.
 */
package com.melnorel.tv

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

object LfxTheme {
    val options = listOf(
        Palette("ocean", "Ocean Blue", Color(0xFF4B9AFF), Color(0xFF07111D), Color(0xFF101B27)),
        Palette("cyan", "Ice Cyan", Color(0xFF00D5DD), Color(0xFF061D25), Color(0xFF10303A)),
        Palette("violet", "Electric Violet", Color(0xFFA177FF), Color(0xFF171124), Color(0xFF2A2038)),
        Palette("green", "Emerald", Color(0xFF50DFAB), Color(0xFF081E1A), Color(0xFF122E28)),
        Palette("amber", "Amber Gold", Color(0xFFFFBC55), Color(0xFF1D1610), Color(0xFF31261B))
    )

    /**
     * Only load and change set this. An unknown id read from storage is allowed here because
     * chosen falls back.
     */
    var selected by mutableStateOf("ocean"); private set

    // Falls back to the first palette when the saved id is unknown.
    private val chosen: Palette
        get() = options.firstOrNull { it.id == selected } ?: options.first()

    val accent: Color
        get() = chosen.accent

    val background: Color
        get() = chosen.background

    val surface: Color
        get() = chosen.surface

    fun load(context: Context) {
        // Unlike change, this does not check the stored id. A missing key yields "ocean".
        selected = context.getSharedPreferences("lfx_preferences", Context.MODE_PRIVATE).getString("theme_accent", "ocean") ?: "ocean"
    }

    fun change(context: Context, id: String) {
        // An unknown id is ignored, so both the state and storage stay unchanged.
        if (options.any { it.id == id }) {
            selected = id
            // The state updates first, so the UI changes at once, while apply writes to disk
            // asynchronously.
            context.getSharedPreferences("lfx_preferences", Context.MODE_PRIVATE).edit().putString("theme_accent", id).apply()
        }
    }

    data class Palette(
        val id: String,
        val label: String,
        val accent: Color,
        val background: Color,
        val surface: Color
    )
}
