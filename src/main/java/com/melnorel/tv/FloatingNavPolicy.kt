/*
 * Turns the current navigation depth into layout and focus decisions for a side rail and a
 * category drawer. Below GUIDE_DEPTH (2) the rail shows, and in media sections the drawer is
 * DRAWER_WIDTH_DP wide; at depth 2 or more both are hidden and the drawer width is 0. Depths map
 * to the menu, categories and content focus zones. The rail expands only in the menu zone, and not
 * when returning from fullscreen.
 */
package com.melnorel.tv

object FloatingNavPolicy {
    const val RAIL_WIDTH_DP = 76
    const val RAIL_EXPANDED_WIDTH_DP = 238
    const val RAIL_MOTION_MS = 260
    const val CATEGORY_COMPACT_WIDTH_DP = 76
    const val DRAWER_WIDTH_DP = 292
    const val MOTION_MS = 260
    const val GUIDE_DEPTH = 2

    fun railVisibleAtDepth(navigationDepth: Int): Boolean = navigationDepth < GUIDE_DEPTH

    fun categoriesVisible(isMediaSection: Boolean, navigationDepth: Int, railExpanded: Boolean): Boolean =
        isMediaSection && navigationDepth < GUIDE_DEPTH

    fun categoriesExpanded(isMediaSection: Boolean, navigationDepth: Int, railExpanded: Boolean): Boolean =
        isMediaSection && navigationDepth < GUIDE_DEPTH

    fun railWidthDp(expanded: Boolean): Int =
        if (expanded) RAIL_EXPANDED_WIDTH_DP else RAIL_WIDTH_DP

    fun categoryWidthDp(isMediaSection: Boolean, navigationDepth: Int, railExpanded: Boolean): Int =
        when {
            !isMediaSection -> 0
            navigationDepth >= GUIDE_DEPTH -> 0
            else -> DRAWER_WIDTH_DP
        }

    fun zoneForDepth(depth: Int): String = when {
        depth <= 0 -> "menu"
        depth == 1 -> "categories"
        else -> "content"
    }

    fun railExpandedForZone(zone: String, returningFromFullscreen: Boolean): Boolean =
        zone == "menu" && !returningFromFullscreen

    /**
     * Builds a short glyph for a compact category entry, with checks in order. "All Favorites"
     * becomes ★, not ALL, and "news 24" becomes NE from its first two letters or digits. A name
     * with none of these gives ·.
     */
    fun compactCategoryLabel(name: String): String {
        val clean = name.trim()
        if (clean.contains("Favorites", ignoreCase = true)) return "★"
        if (clean.contains("All Playlists", ignoreCase = true)) return "◉"
        if (clean.startsWith("⌄") || clean.startsWith("›")) return "▤"
        if (clean.startsWith("All ", ignoreCase = true)) return "ALL"
        val initials = clean.filter { it.isLetterOrDigit() }.take(2).uppercase()
        return initials.ifEmpty { "·" }
    }
}
