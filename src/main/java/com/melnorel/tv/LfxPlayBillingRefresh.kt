package com.melnorel.tv

// Checks whether Google Play purchases are enabled for the signed-in account and connects if so.
internal suspend fun LfxPlayBilling.refreshStatus() {
    // A failed status call becomes null and shows the retry message.
    val status = runCatching { account.playStatus() }.getOrNull()
    if (status != null) {
        purchasesEnabled = status.optBoolean("purchasesEnabled")
        obfuscatedAccountId = status.optString("accountId")
            .takeIf { it.matches(Regex("[a-f0-9]{64}")) }
        if (purchasesEnabled && obfuscatedAccountId != null) connect()
        else publish("Google Play purchases are opening soon. Your account is ready.")
    } else publish("Unable to connect to purchase verification. Please try again.")
}
