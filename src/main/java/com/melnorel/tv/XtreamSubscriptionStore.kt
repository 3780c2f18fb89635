/*
 * Keeps one subscription snapshot per profile id as a JSON string in private shared preferences.
 */
package com.melnorel.tv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class XtreamSubscriptionStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lfx_xtream_subscription_v1", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored or the text fails to parse; missing fields fall back to
     * false, "" or 0, and a null or non-positive expiry becomes none.
     */
    fun read(profileId: String): XtreamSubscription? = try {
        val json = JSONObject(prefs.getString(profileId, null) ?: return null)
        XtreamSubscription(
            authorized = json.optBoolean("auth", false),
            status = json.optString("status", ""),
            expiryEpochSeconds = if (json.has("expires") && !json.isNull("expires"))
                json.optLong("expires").takeIf { it > 0L } else null,
            expiryProvided = json.optBoolean("provided", false),
            unlimited = json.optBoolean("unlimited", false),
            checkedAtMillis = json.optLong("checkedAt", 0L)
        )
    } catch (e: Exception) {
        null
    }

    /**
     * Overwrites the profile's snapshot; a missing expiry is written as JSON null, and apply
     * commits asynchronously.
     */
    fun save(profileId: String, info: XtreamSubscription) {
        prefs.edit()
            .putString(profileId, JSONObject()
                .put("auth", info.authorized).put("status", info.status)
                .put("expires", info.expiryEpochSeconds ?: JSONObject.NULL)
                .put("provided", info.expiryProvided).put("unlimited", info.unlimited)
                .put("checkedAt", info.checkedAtMillis).toString())
            .apply()
    }

    /**
     * Deletes only that profile's entry.
     */
    fun forget(profileId: String) = prefs.edit().remove(profileId).apply()
}
