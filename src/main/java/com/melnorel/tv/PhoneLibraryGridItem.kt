/*
 * Renders one library grid cell for the VodTitle at a given index: a clickable column with a
 * poster card above the title name. The click handler is an OpenVodAction built from lfx and the
 * title, remembered so it is reused across recompositions until either of them changes. The poster
 * loads through Coil only when its string is not blank; otherwise a centered placeholder text
 * fills the card.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import coil.compose.AsyncImage

class PhoneLibraryGridItem(
    private val items: List<VodTitle>,
    private val lfx: PhoneLfx
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws instead of rendering.
        val title = items[index]
        // It is passed directly as onClick, so OpenVodAction must itself be a no-argument
        // function.
        val openTitle = remember(lfx, title) { OpenVodAction(lfx, title) }
        // The card fills the cell width and its height follows the 2:3 ratio, so a 120dp-wide cell
        // gives a 180dp-tall poster.
        Column(
            Modifier.clickable(onClick = openTitle),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 2:3 poster card
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.6666667f)
                    .background(PhoneCard, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // An empty or whitespace-only poster skips the image load entirely.
                if (title.poster.isNotBlank()) {
                    // Crop fills the whole card, trimming the edges of posters that are not 2:3.
                    AsyncImage(
                        model = title.poster,
                        contentDescription = title.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    PhoneText("LFX", 23, PhoneAccent)
                }
            }
            // Names are cut to two lines with an ellipsis, which keeps cell heights bounded.
            Text(
                title.name,
                modifier = Modifier.padding(top = 8.dp),
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
