/*
 * Keeps a signed premium lease in private preferences and re-verifies the stored envelope on every
 * isActive call. accept stores an envelope only after it passes verification, and revoke deletes
 * it; both write synchronously with commit. A random device id is created once and kept in the
 * same preferences, and the lease claims must name it. Verification also records the latest
 * wall-clock second it has seen.
 */
package com.melnorel.tv

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import kotlin.math.max
import kotlin.text.Charsets
import org.json.JSONObject

class LfxPremiumLease(context: Context) {
    private val prefs = context.getSharedPreferences("lfx_premium_v1", Context.MODE_PRIVATE)
    /**
     * Created on the first construction and committed at once, so later instances read the same
     * id; a new id makes any stored lease fail the device check.
     */
    val deviceId: String = prefs.getString("device", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("device", it).commit()
    }

    /**
     * A missing lease becomes an empty envelope, which valid rejects.
     */
    fun isActive(): Boolean = valid(prefs.getString("lease", null) ?: "")

    fun accept(envelope: String): Boolean {
        // A rejected envelope leaves any previously stored lease in place.
        if (!valid(envelope)) return false
        prefs.edit().putString("lease", envelope).commit()
        return true
    }

    fun revoke() {
        prefs.edit().remove("lease").commit()
    }

    // Verifies the envelope's RSA signature and checks the lease claims against this device.
    private fun valid(envelope: String): Boolean { return try {
        if (PUBLIC_KEY.isBlank()) false else {
            val nowSec = System.currentTimeMillis() / 1000
            val lastSeen = prefs.getLong("last_seen", 0)
            // The latest time ever seen is used, so turning the clock back does not extend a lease.
            val currentSec = max(nowSec, lastSeen)
            // The stored time only moves forward and is written asynchronously, even if the
            // envelope later fails. With lastSeen 1000 and now 900, currentSec is 1000 and nothing
            // is written.
            if (nowSec > lastSeen) prefs.edit().putLong("last_seen", nowSec).apply()
            val root = JSONObject(envelope)
            val payload = root.getString("payload")
            // The signature covers the payload's encoded ASCII text as sent, so the payload is
            // decoded only after verification.
            val signature = Base64.decode(root.getString("signature"), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            val factory = KeyFactory.getInstance("RSA")
            val key = factory.generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA256withRSA").apply {
                initVerify(key)
                update(payload.toByteArray(Charsets.US_ASCII))
            }
            // This return exits valid itself, not only the try block.
            if (!verifier.verify(signature)) return false
            val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8))
            val iat = claims.getLong("iat")
            val exp = claims.getLong("exp")
            // iat may lead currentSec by up to 300 seconds of clock skew. exp must be in the
            // future and after iat, and the span can be at most 604800 seconds: iat 1000 with exp
            // 605800 passes, but exp 605801 fails. A missing claim or one of the wrong type throws
            // and ends in false.
            claims.getString("deviceId") == deviceId &&
                claims.getString("packageName") == "com.melnorel.tv" &&
                claims.getString("productId") == "lfx_premium_lifetime" &&
                claims.getBoolean("active") &&
                iat <= currentSec + 300 && iat > 0 && exp > currentSec && exp > iat && exp - iat <= 7 * 24 * 60 * 60 &&
                claims.getInt("maxDevices") == 5
        }
    } catch (_: Exception) {
        // Any parse, decoding or crypto failure counts as not valid instead of propagating.
        false
    } }

    private companion object {
        const val PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2RCkghoJg2/WkpAr8+O/Qrp3oEikMRxvkqmBoAa8wCXGibsiVbU1HJWnihQEWztWN41KD/QIlV4is+UiQ1DcPY9O3vZvfYrr9O9hYCvUcFETbuDRfo6QtW9inkR1bYVi4cG6hGGngRZINSetnKX3AxHbk6AcJm9jYHIhfDMVA6iIt5y5ySEsW6gOUGTGhtnh0dZwWdiVEAa+6Nb/jJ22c+Gbfad3KR8/nuwC1YBQhPwnHduUIQ4hUnsa19ZkPje9t7LSXWTBE8GdIcuqyUEjQyFpg0I97iHk4Uc6RrWuthjpYa+be1PvUDFCAJqa0oiO+VCpQ0khjlBNKFjS8FOUCwIDAQAB"
    }
}
