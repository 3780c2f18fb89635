/*
 * Holds the result of one account check and renders its expiry for display.
 */
package com.melnorel.tv

import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

data class XtreamSubscription(
    val authorized: Boolean,
    val status: String,
    val expiryEpochSeconds: Long?,
    val expiryProvided: Boolean,
    val unlimited: Boolean,
    val checkedAtMillis: Long = System.currentTimeMillis()
) {
    /**
     * Converts the stored seconds to milliseconds and formats them as a medium date in the device
     * locale; null without an expiry.
     */
    fun expiryDateLabel(): String? = expiryEpochSeconds?.let {
        "Expires: " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it * 1000L))
    }

    fun label(): String = expiryDateLabel() ?: "Expiry date unavailable"

    companion object {
        /**
         * exp_date is read as trimmed text; numbers above 99,999,999,999 count as milliseconds,
         * and non-numeric or non-positive values leave no expiry. Unlimited means the key exists
         * and is JSON null or "0".
         */
        fun fromUserInfo(info: JSONObject): XtreamSubscription {
            val provided = info.has("exp_date")
            val raw = if (provided && !info.isNull("exp_date")) info.optString("exp_date").trim() else ""
            // Values beyond the seconds range are treated as milliseconds.
            val parsed = raw.toLongOrNull()?.let { epoch -> if (epoch > 99_999_999_999L) epoch / 1000L else epoch }
            val authorized = info.optString("auth") == "1"
            return XtreamSubscription(
                authorized = authorized,
                status = info.optString("status"),
                expiryEpochSeconds = parsed?.takeIf { it > 0L },
                expiryProvided = provided,
                unlimited = provided && (info.isNull("exp_date") || raw == "0")
            )
        }
    }
}
