package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val GuideMuted = Color(0xFFA2AABD)
private val GuideSurface = Color(0xFF151D2B)

@Composable
fun PhoneWideGuide(m: PhoneLfx) {
    val mobileGuide = m.mobileGuide
    val now = mobileGuide.now
    // Slot width shared by the header and every row; 12 slots of 1800 make up the 6-hour window
    // ending at guideEnd.
    val guideSlot = 30 * 60L
    // Rounds now down to the start of its 1800-unit slot, e.g. now = 6100 gives 5400; keying on
    // now / guideSlot means the start only moves when now crosses into the next slot.
    val guideStart = remember(now / guideSlot) { (now / guideSlot) * guideSlot }
    // Six hours of guide after the start slot
    val guideEnd = guideStart + 6 * 60 * 60L
    val catScroll = rememberScrollState()
    val rows = rememberLazyListState()
    // Takes off the 12.dp horizontal padding on both sides.
    val screenW = LocalConfiguration.current.screenWidthDp - 24
    // Clamped to 112–160, e.g. 800 gives 144 and 500 gives 112.
    val leftWidth = (screenW * 0.18f).coerceIn(112f, 160f).dp
    val channelWidth = (screenW * 0.17f).coerceIn(112f, 150f).dp
    val filtered = remember(m.channels, m.query, m.group, m.profile?.id) {
        m.channels.filter {
            (m.group.isBlank() || it.categoryId == m.group) &&
                it.title.contains(m.query, true) &&
                m.visibility.enabled(m.profile?.id.orEmpty(), "live", it.categoryId)
        }
    }
    // Restarts when the filtered list changes, so visible indices always map into the current
    // list; getOrNull drops indices past its end.
    LaunchedEffect(filtered, m.profile?.id) {
        // Load guide data for the rows that scroll into view
        snapshotFlow { rows.layoutInfo.visibleItemsInfo.map { it.index } }
            .collect { indices -> mobileGuide.prefetch(indices.mapNotNull { filtered.getOrNull(it) }) }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FocusAction(m.profile?.name ?: "Playlists", Modifier.widthIn(max = 140.dp)) { m.choosePlaylist = true }
            Box(Modifier.weight(1f).background(GuideSurface, RoundedCornerShape(9.dp)).padding(horizontal = 12.dp, vertical = 13.dp), contentAlignment = Alignment.TopStart) {
                // The placeholder sits under the text field in the Box and shows only while the
                // query is empty.
                if (m.query.isEmpty()) GuideText("Search channels", 12, GuideMuted)
                BasicTextField(
                    m.query,
                    { m.query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Search guide channels" },
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 13.sp)
                )
            }
            FocusAction("Sports") { m.navigate("sports") }
            FocusAction("Settings") { m.navigate("more") }
            FocusAction("↻") { m.profile?.let { mobileGuide.attach(it, m.liveCache.peek(it.id), true) } }
        }
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            PhoneLandscapeCategories(m, Modifier.width(leftWidth).fillMaxHeight())
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (m.policy.premium && m.playingChannel != null && m.watchItem == null) {
                    PhoneLandscapePreview(m)
                }

                Row(Modifier.fillMaxWidth().semantics { contentDescription = "Landscape EPG timeline" }.background(Color(0xFF152E49))) {
                    GuideText("CHANNEL", 10, GuideMuted, true, Modifier.width(channelWidth).padding(10.dp))
                    // Same scroll state as each row's timeline, which keeps the time labels lined
                    // up with the cells.
                    Row(Modifier.weight(1f).horizontalScroll(catScroll)) {
                        repeat(12) { i ->
                            Box(Modifier.width(90.dp).height(30.dp).border(0.5.dp, Color(0xFF344258)).padding(start = 8.dp), contentAlignment = Alignment.CenterStart) {
                                GuideText(guideTime(guideStart + i * guideSlot), 10, GuideMuted)
                            }
                        }
                    }
                }
                LazyColumn(Modifier.fillMaxSize(), state = rows) {
                    // Keying by channel id keeps row state tied to the channel when filtering
                    // reorders the list.
                    items(filtered, key = { it.id }) { ch ->
                        val evs = mobileGuide.events(ch.id, guideStart, guideEnd)
                        Row(Modifier.fillMaxWidth().heightIn(min = 58.dp).background(if (m.playingChannel?.id == ch.id) Color(0x223D6BFF) else Color.Transparent).clickable { m.selectChannelPreview(ch) }.padding(vertical = 3.dp)) {
                            Box(Modifier.width(channelWidth).background(GuideSurface, RoundedCornerShape(8.dp)).padding(8.dp)) {
                                GuideText(ch.title, 11, Color.White, false, Modifier, 2)
                            }
                            // Shares catScroll with the header, so all rows and the time header
                            // scroll sideways together.
                            Row(Modifier.weight(1f).horizontalScroll(catScroll)) {
                                repeat(12) { slot ->
                                    val start = guideStart + slot * guideSlot; val end = start + guideSlot; val ev = evs.firstOrNull { start < it.stop && end > it.start }; val cur = ev != null && now >= ev.start && now < ev.stop
                                    Box(Modifier.width(90.dp).height(58.dp).border(0.5.dp, if (cur) Color.White else Color(0xFF344258)).background(GuideSurface).padding(6.dp)) {
                                        Column { GuideText(guideTime(ev?.start ?: start), 11, Color.White); GuideText(ev?.title?.ifBlank { "—" } ?: "—", 9, Color(0xFFB7BFD1), false, Modifier, 2) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
