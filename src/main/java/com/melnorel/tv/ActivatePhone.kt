/*
 * Redeems the trimmed activation code under the account's device name, then sets the notice from
 * whether billing reports premium active; the code field is cleared only when it does.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState

internal suspend fun activatePhone(
    lfx: PhoneLfx,
    code: MutableState<String>,
    notice: MutableState<String>,
    activating: MutableState<Boolean>,
) {
    runCatching {
        lfx.account.redeemActivation(code.value.trim(), lfx.account.deviceName)
    }.onSuccess {
        notice.value = if (lfx.billing.active) "Premium is active on this device." else "Activation could not be confirmed. Please try again."
        if (lfx.billing.active) code.value = ""
    }.onFailure {
        notice.value = "Could not activate. Check the code and your connection, then try again."
    }
    // Runs after both success and failure, so the busy flag is reset either way.
    activating.value = false
    lfx.accountVersion = lfx.accountVersion + 1
}
