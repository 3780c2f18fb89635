package com.melnorel.tv

import android.content.Context
import org.json.JSONObject

/** The account state (token, account id, email, per-account sync data) as one JSON object in private preferences. */
class LfxAccountVault(context: Context) {
    private val prefs = context.getSharedPreferences("lfx_account", Context.MODE_PRIVATE)

    val state: JSONObject = runCatching { JSONObject(prefs.getString("state", "{}") ?: "{}") }.getOrDefault(JSONObject())

    fun save() {
        prefs.edit().putString("state", state.toString()).apply()
    }
}
