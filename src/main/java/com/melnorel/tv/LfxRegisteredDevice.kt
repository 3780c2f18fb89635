/*
 * Holds one device's id, display name and a current flag as an immutable value.
 */
package com.melnorel.tv

data class LfxRegisteredDevice(
    val id: String,
    val name: String,
    val current: Boolean,
)
