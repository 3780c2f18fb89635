/*
 * Draws a TV navigation rail: LfxNavigationRail stacks one RailAction row per destination in a
 * scrollable column and picks exactly one row to carry the caller's FocusRequester, based on
 * section and favoritesActive. Each RailAction tracks its own focus from onFocusChanged, animates
 * its colours from focus and selection, and reports each focus gain upward through onFocused.
 * Icons come from LfxRailGlyph, which draws line art on a 24-unit grid scaled to the canvas; Home
 * uses a text mark instead. The caller owns expanded, which shows labels and a version footer.
 */
package com.melnorel.tv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Compact icon-first rail that tracks focus.
 *
 * Home shows the LFX text mark; the other destinations use single-colour
 * line glyphs.
 */
@Composable
fun LfxNavigationRail(
    modifier: Modifier = Modifier,
    section: String,
    expanded: Boolean,
    favoritesActive: Boolean,
    versionName: String,
    focusRequester: FocusRequester,
    onItemFocused: () -> Unit,
    onHome: () -> Unit,
    onSearch: () -> Unit,
    onTv: () -> Unit,
    onMovies: () -> Unit,
    onSeries: () -> Unit,
    onSports: () -> Unit,
    onDvr: () -> Unit,
    onFavorites: () -> Unit,
    onSettings: () -> Unit
) {
    // Any section outside this set, including "search", counts as unknown and sends the focus
    // requester to Live TV; for example, section "search" gives knownSection false, so only Live
    // TV is bound.
    val knownSection = section in setOf("home", "tv", "movies", "series", "sports", "recordings", "settings")

    Column(
        modifier
            .background(Color(0xFF101C2C))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Each row's requester condition matches its selected condition, so requesting focus lands
        // on the highlighted row; for any known section exactly one row is bound.
        RailAction("Home", "home", expanded, section == "home", if (section == "home") Modifier.focusRequester(focusRequester) else Modifier, onItemFocused, onHome)
        Spacer(Modifier.height(14.dp))
        // Search is never selected and never bound to the requester, so it is reached only by
        // moving focus.
        RailAction("Search", "search", expanded, false, onFocused = onItemFocused, onClick = onSearch)
        // Unknown sections fall back to Live TV for initial focus
        RailAction("Live TV", "tv", expanded, section == "tv" && !favoritesActive, if ((section == "tv" && !favoritesActive) || !knownSection) Modifier.focusRequester(focusRequester) else Modifier, onItemFocused, onTv)
        RailAction("Movies", "movie", expanded, section == "movies", if (section == "movies") Modifier.focusRequester(focusRequester) else Modifier, onItemFocused, onMovies)
        RailAction("TV Series", "series", expanded, section == "series", if (section == "series") Modifier.focusRequester(focusRequester) else Modifier, onItemFocused, onSeries)
        RailAction("Sports", "sports", expanded, section == "sports", if (section == "sports") Modifier.focusRequester(focusRequester) else Modifier, onItemFocused, onSports)
        RailAction("Recordings", "dvr", expanded, section == "recordings", if (section == "recordings") Modifier.focusRequester(focusRequester) else Modifier, onItemFocused, onDvr)
        // Favorites shares section "tv" with Live TV, and favoritesActive picks between them; with
        // section "tv" and favoritesActive true, Favorites is selected and bound while Live TV is
        // neither.
        RailAction("Favorites", "favorite", expanded, section == "tv" && favoritesActive, if (section == "tv" && favoritesActive) Modifier.focusRequester(focusRequester) else Modifier, onItemFocused, onFavorites)
        Spacer(Modifier.height(12.dp))
        RailAction("Settings", "settings", expanded, section == "settings", if (section == "settings") Modifier.focusRequester(focusRequester) else Modifier, onItemFocused, onSettings)

        // The version footer exists only while expanded, so the collapsed rail shows icons alone.
        if (expanded) {
            Text(
                text = "LFX Player  •  v$versionName",
                color = Color(0xFF839AB4),
                fontSize = 10.sp,
                maxLines = 1,
                modifier = Modifier.padding(start = 12.dp)
            )
        }
    }
}

/**
 * Renders one rail row: a focusable, clickable box with an animated background, a selection bar, a
 * fixed icon slot and a label that fades with expanded.
 */
@Composable
private fun RailAction(
    label: String,
    route: String,
    expanded: Boolean,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onFocused: () -> Unit,
    onClick: () -> Unit
) {
    // Focus is held locally and set only from onFocusChanged, so it starts false whenever the row
    // enters composition.
    var focused by remember { mutableStateOf(false) }
    val background by animateColorAsState(
        if (focused) Color(0xFF304765) else Color.Transparent,
        tween(170, easing = FastOutSlowInEasing),
        label = "railBackground"
    )
    // The icon colour is highlighted for both focus and selection, while the background reacts to
    // focus alone.
    val mark by animateColorAsState(
        if (focused || selected) Color(0xFF80B8FF) else Color(0xFFB9C8DD),
        tween(160),
        label = "railIcon"
    )

    // The caller's modifier goes outermost, so a focusRequester passed in wraps the whole row, and
    // onFocusChanged sits above clickable so it sees that node's focus.
    Box(
        modifier
            .fillMaxWidth()
            .height(46.dp)
            .onFocusChanged {
                // The flag follows every change, but onFocused runs only on gaining focus, never
                // on losing it.
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .background(background, RoundedCornerShape(4.dp))
            .semantics { contentDescription = label }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.CenterStart
    ) {
        // The side bar marks the selected row only while unfocused, since a focused row is already
        // marked by its background.
        if (selected && !focused) {
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .width(3.dp)
                    .height(24.dp)
                    .background(Color(0xFF4D9FFF), RoundedCornerShape(2.dp))
            )
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A fixed 28dp icon slot keeps the labels lined up whether the slot holds the text
            // mark or a glyph.
            Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) {
                if (route == "home") {
                    Text(
                        text = "LFX",
                        color = mark,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1
                    )
                } else {
                    LfxRailGlyph(route = route, color = mark)
                }
            }

            // Labels fade in after an 80 ms delay over 160 ms and fade out in 85 ms, so collapsing
            // feels quicker than expanding.
            AnimatedVisibility(
                visible = expanded,
                enter = fadeIn(tween(160, delayMillis = 80)),
                exit = fadeOut(tween(85))
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.width(14.dp))
                    // Focused or selected rows get white, semibold text to match the highlighted
                    // icon.
                    Text(
                        label,
                        color = if (focused || selected) Color.White else Color(0xFFC9D5E6),
                        fontSize = 14.sp,
                        fontWeight = if (focused || selected) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Draws the icon for a route; "home" and any unmatched route draw nothing, because the when has no
 * else branch.
 */
@Composable
private fun LfxRailGlyph(route: String, color: Color) {
    Canvas(Modifier.size(25.dp)) {
        // s maps the 24-unit design grid onto the canvas; at density 2 the 25dp canvas is 50px
        // wide, so s is about 2.083 and strokes are about 4.4px.
        val s = size.width / 24f
        val stroke = Stroke(width = 2.1f * s, cap = StrokeCap.Round)

        // Lines use the same width and round cap as the outline stroke, so open strokes and
        // outlines look alike.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(color, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), strokeWidth = 2.1f * s, cap = StrokeCap.Round)
        }
        // Draws an outlined rounded rectangle in grid units, with a default corner radius of 2
        // units.
        fun rounded(x: Float, y: Float, w: Float, h: Float, r: Float = 2f) {
            drawRoundRect(color, Offset(x * s, y * s), Size(w * s, h * s), CornerRadius(r * s), style = stroke)
        }

        when (route) {
            "search" -> {
                // The lens is centred at (10,10) with radius 6, so its edge along the diagonal is
                // near (14.2,14.2), and the handle starts just past it at (15,15).
                drawCircle(color, radius = 6f * s, center = Offset(10f * s, 10f * s), style = stroke)
                line(15f, 15f, 21f, 21f)
            }
            "tv" -> {
                // The screen spans x 2–22 and y 4–19; the stem drops from its bottom edge at 19 to
                // a short base at 22.
                rounded(2f, 4f, 20f, 15f)
                line(10f, 22f, 14f, 22f)
                line(12f, 19f, 12f, 22f)
            }
            "movie" -> {
                // The clapper body spans y 6–21; the three slanted strokes above it rise from the
                // top edge at 6 to y 2.
                rounded(3f, 6f, 18f, 15f)
                line(3f, 12f, 21f, 12f)
                line(6f, 2f, 3f, 6f)
                line(13f, 2f, 10f, 6f)
                line(20f, 2f, 17f, 6f)
            }
            "series" -> {
                rounded(4f, 5f, 16f, 16f)
                line(2f, 2f, 18f, 2f)
                line(10f, 10f, 15f, 13f)
                line(15f, 13f, 10f, 16f)
            }
            "sports" -> {
                // The spokes run from the outer ring at y 3 and 21 to the inner ring at y 9 and
                // 15, joining the two circles.
                drawCircle(color, radius = 9f * s, center = Offset(12f * s, 12f * s), style = stroke)
                drawCircle(color, radius = 3f * s, center = Offset(12f * s, 12f * s), style = stroke)
                line(12f, 3f, 12f, 9f)
                line(12f, 15f, 12f, 21f)
            }
            "dvr" -> {
                rounded(2f, 5f, 20f, 15f)
                line(6f, 9f, 10f, 9f)
                // This circle has no stroke style, so it is drawn filled as a solid dot.
                drawCircle(color, radius = 2.5f * s, center = Offset(16f * s, 13f * s))
            }
            "favorite" -> {
                // Five lines outline a bookmark whose bottom notch meets at (12,16).
                line(6f, 3f, 18f, 3f)
                line(6f, 3f, 6f, 21f)
                line(18f, 3f, 18f, 21f)
                line(6f, 21f, 12f, 16f)
                line(12f, 16f, 18f, 21f)
            }
            "settings" -> {
                // The ring spans 5–19 on both axes, so each of the four ticks, running 1–5 or
                // 19–23, touches its outer edge.
                drawCircle(color, radius = 7f * s, center = Offset(12f * s, 12f * s), style = stroke)
                drawCircle(color, radius = 2f * s, center = Offset(12f * s, 12f * s), style = stroke)
                line(12f, 1f, 12f, 5f)
                line(12f, 19f, 12f, 23f)
                line(1f, 12f, 5f, 12f)
                line(19f, 12f, 23f, 12f)
            }
        }
    }
}
