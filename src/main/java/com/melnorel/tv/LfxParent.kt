/*
 * Manages a parental-control PIN and its on/off switch in private shared preferences, plus a
 * keyword test for adult names. savePin stores a salted SHA-256 hash and turns control on, and
 * check compares a PIN against that hash. After five wrong tries, check refuses attempts for 30
 * seconds. enabled reads false whenever no PIN is stored.
 */
package com.melnorel.tv

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

class LfxParent(private val context: Context) {
    private val prefs = context.getSharedPreferences("lfx_parental", Context.MODE_PRIVATE)
    val hasPin get() = prefs.contains("hash")
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false) && hasPin
        set(value) { if (hasPin) prefs.edit().putBoolean("enabled", value).apply() }

    fun savePin(pin: String): Boolean {
        // Accepts only 4 to 8 ASCII digits; anything else returns false and leaves the stored
        // state unchanged.
        if (!pin.matches(Regex("[0-9]{4,8}"))) return false
        // A fresh salt on each save gives the same PIN a different hash; saving also clears the
        // failure counter and any lockout.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        prefs.edit().remove("failed_attempts").remove("blocked_until")
            .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("hash", hash(pin, salt)).putBoolean("enabled", true).apply()
        return true
    }

    fun check(pin: String): Boolean {
        // While blocked, the method returns false without counting an attempt.
        if (retryAfterSeconds > 0) return false
        val salt = runCatching { Base64.decode(prefs.getString("salt", "") ?: "", Base64.NO_WRAP) }.getOrNull() ?: return false
        val stored = prefs.getString("hash", null) ?: return false
        val ok = MessageDigest.isEqual(stored.toByteArray(), hash(pin, salt).toByteArray())
        if (ok) prefs.edit().remove("failed_attempts").remove("blocked_until").apply()
        else {
            val failed = prefs.getInt("failed_attempts", 0) + 1
            // The fifth failure resets the counter to 0 and sets the block 30 s ahead, while
            // failures one to four keep blocked_until at 0.
            prefs.edit().putInt("failed_attempts", if (failed >= 5) 0 else failed)
                .putLong("blocked_until", if (failed >= 5) System.currentTimeMillis() + 30_000 else 0).apply()
        }
        return ok
    }
    /**
     * Rounds up to whole seconds: 1 ms left gives 1, 30 000 ms gives 30, and a past deadline gives
     * 0.
     */
    val retryAfterSeconds get() = ((prefs.getLong("blocked_until", 0) - System.currentTimeMillis()).coerceAtLeast(0) + 999) / 1_000

    private fun hash(pin: String, salt: ByteArray) =
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(salt + pin.toByteArray()), Base64.NO_WRAP)

    fun isAdult(name: String): Boolean {
        val text = " " + name.lowercase() + " "
        // This is a plain substring test on the lowercased name, so "Mature Docs" matches through
        // "mature".
        return listOf("adult", "xxx", "18+", "18 plus", "18plus", "erotic", "porn", "mature", "sex channel").any(text::contains)
    }
}
