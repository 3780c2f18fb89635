/*
 * Renders a device profile as a rounded, bordered card: the profile's label as a heading, then one
 * line per device. The current device is marked " · This device" and drawn in white, while the
 * others use the muted color.
 */
@file:JvmName("LfxDeviceProfileKt")

package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable fun PhoneRegisteredDevices(profile: LfxDeviceProfile) {
    // The top padding comes before background, so the 18dp gap stays outside the card; the 16dp
    // padding after border insets the content inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
            .background(Color(0xFF10283F), RoundedCornerShape(14.dp))
            .border(1.dp, Color(0xFF285C84), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        PhoneText(profile.label, 20, PhoneAccent, bold = true)
        profile.devices.forEach { device ->
            PhoneText(
                "${device.name}${if (device.current) " · This device" else ""}",
                14,
                if (device.current) Color.White else PhoneMuted,
                modifier = Modifier.padding(top = 10.dp)
            )
        }
    }
}
