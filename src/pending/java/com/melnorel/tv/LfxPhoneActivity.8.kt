package com.melnorel.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Small helpers that read and write phone screen state, and wrappers that re-invoke the phone composables.
private fun MutableState<Boolean>.getPhoneAccountFlag(): Boolean = value

private fun MutableState<Boolean>.setPhoneAccountFlag(next: Boolean) { value = next }

private fun MutableState<String>.setPhoneRootText(next: String) { value = next }

/**
 * Internal, unlike the other setters, so code elsewhere in the module can write it; assigning
 * value recomposes readers.
 */
internal fun MutableState<String>.setActivationValue(next: String) { value = next }

internal fun MutableState<String>.setActivationCode(next: String) { value = next }

@Composable private fun PhoneAccount_R(lfx: PhoneLfx): Unit = PhoneAccount(lfx)

@Composable private fun PhoneActivation_R(lfx: PhoneLfx): Unit = PhoneActivation(lfx)

@Composable private fun PhoneButton_R(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit): Unit = PhoneButton(text, selected, modifier, onClick)

@Composable private fun PhoneInput_R(label: String, value: String, secret: Boolean, onValue: (String) -> Unit): Unit = PhoneInput(label, value, secret, onValue)

@Composable private fun PhoneLibrary_R(lfx: PhoneLfx): Unit = PhoneLibrary(lfx)

/**
 * Same call as PhoneLibrary_R, so both draw identical content.
 */
@Composable private fun PhoneLibraryAlt_R(lfx: PhoneLfx): Unit = PhoneLibrary(lfx)

@Composable private fun PhonePlayback_R(lfx: PhoneLfx, background: Boolean): Unit = PhonePlayback(lfx, background)

@Composable private fun PhonePremium_R(lfx: PhoneLfx): Unit = PhonePremium(lfx)

@Composable private fun PhoneRoot_R(lfx: PhoneLfx): Unit = PhoneRoot(lfx)

/**
 * Same call as PhoneRoot_R.
 */
@Composable private fun PhoneRootAlt_R(lfx: PhoneLfx): Unit = PhoneRoot(lfx)

@Composable private fun PhoneText_R(text: String, color: Int, size: Long, strong: Boolean, modifier: Modifier): Unit = PhoneText(text, color, size, strong, modifier)

/**
 * Never returns: it always throws the given throwable, and the type parameter lets a call stand
 * where any result type is expected.
 */
private fun <T> PhoneActivity_R(thrown: Throwable): T = throw thrown
