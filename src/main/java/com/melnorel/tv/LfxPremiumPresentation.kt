/*
 * Holds the premium state for display as one immutable value: a status text, an optional price and
 * boolean flags, the last four defaulting to false.
 */
package com.melnorel.tv

data class LfxPremiumPresentation(
    val status: String,
    val price: String?,
    val active: Boolean,
    val configured: Boolean,
    val canBuy: Boolean,
    val busy: Boolean,
    val previewFree: Boolean,
    val previewUnlocked: Boolean,
    val purchaseKnown: Boolean = false,
    val deviceActivation: Boolean = false,
    val unlimited: Boolean = false,
    val signedIn: Boolean = false
)
