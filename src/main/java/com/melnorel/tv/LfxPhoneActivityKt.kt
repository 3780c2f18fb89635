/*
 * Shared Compose building blocks for phone screens: colour constants and a text helper that both
 * the button and the input reuse. PhoneButton and PhoneInput fill their shapes with PhoneCard and
 * switch to accent or muted colours, so changing a constant restyles every place that uses it.
 * Callers own all state. The input shows whatever value it is given and reports edits through
 * onChange, and the button reports taps through onClick.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Colour palette for the phone screens and the composables that draw text,
// a button and a labelled text input.
val PhoneBg = Color(0xFF0B101A)

val PhoneCard = Color(0xFF151D2B)

val PhoneMuted = Color(0xFFA2AABD)

/**
 * Border colour of a selected PhoneButton.
 */
val PhoneAccent = Color(0xFF69BFFF)

/**
 * Converts the integer size to sp, so size 13 becomes 13.sp, and maps bold to either Bold or
 * Normal weight.
 */
@Composable
fun PhoneText(
    text: String,
    size: Int = 14,
    color: Color = Color.White,
    bold: Boolean = false,
    modifier: Modifier = Modifier
) =
    Text(
        text,
        modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
    )

/**
 * Selected changes only the look (darker blue fill, accent border, bold label); onClick fires
 * whether or not the button is selected.
 */
@Composable
fun PhoneButton(
    label: String,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    // The background, border and click area apply before the padding, so the 16dp and 13dp insets
    // sit inside the drawn shape and still respond to taps.
    Box(
        modifier
            .defaultMinSize(minHeight = 48.dp)
            .background(if (selected) Color(0xFF173D60) else PhoneCard, shape)
            .border(1.dp, if (selected) PhoneAccent else Color(0xFF29303B), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center
    ) {
        PhoneText(label, size = 13, bold = selected)
    }
}

@Composable
fun PhoneInput(
    value: String,
    label: String,
    password: Boolean = false,
    onChange: (String) -> Unit
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PhoneText(label, size = 12, color = PhoneMuted,bold=false)
        val shape = RoundedCornerShape(10.dp)
        // Password mode both masks the text and requests a password keyboard. The outer padding
        // spaces the box from the label and the next item, the inner 15dp keeps the text off the
        // border, and the label doubles as the accessibility description.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Text),
            modifier = Modifier.fillMaxWidth()
                .padding(top = 8.dp, bottom = 16.dp)
                .background(PhoneCard, shape)
                .border(1.dp, Color(0xFF34455F), shape)
                .padding(15.dp)
                .semantics { contentDescription = label }
        )
    }
}
