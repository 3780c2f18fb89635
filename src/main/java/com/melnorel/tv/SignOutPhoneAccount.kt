/*
 * Signs out, refreshes billing, then increments the account and favourite version counters.
 */
package com.melnorel.tv

internal suspend fun signOutPhoneAccount(lfx: PhoneLfx) {
    lfx.account.signOut()
    lfx.billing.refresh()
    lfx.accountVersion = lfx.accountVersion + 1
    lfx.favVersion = lfx.favVersion + 1
}
