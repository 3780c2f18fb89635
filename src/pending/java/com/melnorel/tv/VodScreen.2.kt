package com.melnorel.tv

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage

private val White = Color(0xFFF3F8FC)

@Composable
private fun VodPosterCard(
    title: VodTitle,
    modifier: Modifier = Modifier,
    onLeftBoundary: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    // Background colour, not a size: it fades between the focus colour and Panel over 90 ms
    // whenever focus changes.
    val scale by animateColorAsState(
        if (focused.value) Color(0xFF153F71) else Panel,
        label = "posterFocus",
        animationSpec = tween(durationMillis = 90),
    )

    // onFocusChanged sits before clickable so it sees the focus node that clickable adds. Border
    // and background come before padding, so they frame the padded content.
    Column(
        modifier = modifier
            .onFocusChanged { focused.value = it.isFocused }
            // A left press on a focused card is handed to the boundary callback instead of moving focus.
            .onPreviewKeyEvent {
                // Only KeyDown is consumed, so the matching KeyUp still passes on. With no
                // callback, a left press moves focus as usual.
                if (focused.value && onLeftBoundary != null && it.type == KeyEventType.KeyDown && it.key == Key.DirectionLeft) {
                    onLeftBoundary()
                    true
                } else {
                    false
                }
            }
            .border(
                width = if (focused.value) 2.dp else 1.dp,
                color = if (focused.value) White else Color(0xFF203C59),
                shape = RoundedCornerShape(4.dp),
            )
            .background(scale, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Fixed 2:3 box with Fit: posters of other shapes are letterboxed over the dark fill,
        // never cropped, and every card stays the same height.
        AsyncImage(
            model = title.poster,
            contentDescription = title.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(Color(0xFF0A1523), RoundedCornerShape(4.dp)),
            contentScale = ContentScale.Fit,
        )
        Text(
            title.name,
            color = White,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun TvFocusButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
) {
    val focused = remember { mutableStateOf(false) }
    Box(
        modifier
            .onFocusChanged { focused.value = it.isFocused }
            .border(if (focused.value) 2.dp else 0.dp, White, RoundedCornerShape(4.dp))
            .background(
                color = if (primary || focused.value) Highlight else Panel,
                shape = RoundedCornerShape(4.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text,
            color = White,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
