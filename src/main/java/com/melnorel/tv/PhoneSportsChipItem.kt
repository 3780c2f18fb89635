/*
 * Renders one sports filter chip in a lazy list of names. A tap writes the chip's name into the
 * shared PhoneGuideData.sportsFilter, and each chip compares its own name with that field to
 * choose highlighted background and text colours. Because selection is plain string equality,
 * duplicate names in items highlight together.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PhoneSportsChipItem(private val items: List<String>, private val data: PhoneGuideData) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The chip is kept at least 44 dp tall whatever the text height.
        Box(
            Modifier.fillMaxWidth()
                .heightIn(min = 44.dp)
                .background(
                    if (item == data.sportsFilter) Color(0xff173d60) else GuideSurface,
                    RoundedCornerShape(8.dp)
                )
                .clickable { data.sportsFilter = item }
                .padding(horizontal = 12.dp, vertical = 11.dp),
            contentAlignment = Alignment.TopStart
        ) {
            GuideText(
                item,
                13,
                if (item == data.sportsFilter) GuideAccent else Color.White,
                bold = true
            )
        }
    }
}
