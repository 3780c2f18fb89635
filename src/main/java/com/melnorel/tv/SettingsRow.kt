/*
 * Draws one focusable settings row for a TV remote: a fixed-width action mark, then a title and a
 * muted status line. Focus alone changes the look, and a click runs the supplied callback.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** One line of a settings list: title, a status line under it and a mark for what OK does. */
@Composable
fun SettingsRow(title: String, subtitle: String, action: String, onClick: () -> Unit) {
    // hasFocus is also true when a child holds focus; remember keeps the flag across
    // recompositions of this row.
    var focused by remember { mutableStateOf(false) }
    // Focused rows get a 2dp white border and an accent fill at 43% alpha; unfocused rows get a
    // 1dp dark blue border on a dark fill. Both use the same 4dp corners so the fill and border
    // line up.
    Row(
        Modifier.fillMaxWidth().onFocusChanged { focused = it.hasFocus }
            .border(if (focused) 2.dp else 1.dp, if (focused) Color.White else Color(0xFF314964), RoundedCornerShape(4.dp))
            .background(if (focused) LfxTheme.accent.copy(alpha = .43f) else Color(0xFF17283A), RoundedCornerShape(4.dp))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 34dp width keeps titles aligned across rows whatever mark is shown.
        Text(action, color = LfxTheme.accent, fontSize = 18.sp, modifier = Modifier.width(34.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = TextMuted, fontSize = 12.sp)
        }
    }
}
