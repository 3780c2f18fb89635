package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.DateFormat
import java.util.Date

internal val GuideMuted = Color(0xFFA2AABD)
internal val GuideAccent = Color(0xFF69BFFF)
internal val GuideSurface = Color(0xFF151D2B)

@Composable
private fun GuideText(
    text: String,
    size: Int = 12,
    color: Color = Color.White,
    bold: Boolean = false,
    modifier: Modifier = Modifier,
    maxLines: Int = 2,
) {
    // Text longer than maxLines, two by default, ends in an ellipsis.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * Multiplies by 1000 because Date takes milliseconds, so 1_700_000_000 seconds becomes
 * 1_700_000_000_000 ms. The text uses the default locale's short time style and timezone.
 */
internal fun guideTime(epochSeconds: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(epochSeconds * 1000))

@Composable
internal fun GuideChip(
    text: String,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // Background, border and clickable come before padding, so fill, outline and touch target all
    // cover the padded area. heightIn keeps the chip at least 44dp tall even for short text.
    Box(
        modifier =
            Modifier
                .heightIn(min = 44.dp)
                .background(
                    if (selected) Color(0xFF173D60) else GuideSurface,
                    RoundedCornerShape(9.dp),
                )
                .border(
                    1.dp,
                    if (selected) GuideAccent else Color(0xFF2B3850),
                    RoundedCornerShape(9.dp),
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        GuideText(text, bold = true, color = if (selected) Color.White else GuideMuted)
    }
}
