/*
 * Syncs the account and sets a message on failure; both version counters increase either way.
 */
package com.melnorel.tv

internal suspend fun refreshPhoneAccount(lfx: PhoneLfx) {
    runCatching { lfx.account.refresh() }.onFailure { lfx.message = "Could not sync. Please try again." }
    lfx.accountVersion = lfx.accountVersion + 1
    lfx.favVersion = lfx.favVersion + 1
}
