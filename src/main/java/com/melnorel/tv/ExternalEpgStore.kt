/*
 * Keeps one external guide URL per playlist in private shared preferences, encrypted with AES-GCM
 * under a key held in the Android Keystore. set validates and encrypts, storing ciphertext and IV
 * as Base64 under names derived from the playlist id. get reverses this and validates again, and
 * remove deletes both entries.
 */
package com.melnorel.tv

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class ExternalEpgStore(context: Context) {
    private val prefs = context.getSharedPreferences(
        "lfx_external_epg_v1",
        Context.MODE_PRIVATE,
    )
    private val alias = "lfx_external_epg_aes_v1"

    /**
     * Returns the key stored under the alias, or creates a 256-bit AES key for GCM without padding
     * on first use.
     */
    private fun secret(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore")
        store.load(null)
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private fun key(playlistId: String) = GuideRefreshPolicy.keyFor(playlistId)

    /**
     * Any failure, whether decoding, decryption or validation, yields an empty string, as does a
     * missing entry.
     */
    fun get(id: String): String = runCatching {
        val prefKey = key(id)
        val encoded = prefs.getString("url_$prefKey", null)
        val iv = prefs.getString("iv_$prefKey", null)
        // Both the ciphertext and the IV are needed to decrypt.
        if (encoded == null || iv == null) return@runCatching ""
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Uses a 128-bit authentication tag and the IV saved by set.
        cipher.init(
            Cipher.DECRYPT_MODE,
            secret(),
            GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)),
        )
        ExternalEpgRules.validUrl(
            cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)).toString(Charsets.UTF_8),
        )
    }.getOrDefault("")

    fun set(id: String, url: String) {
        val value = ExternalEpgRules.validUrl(url)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher makes a fresh one, read back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, secret())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val prefKey = key(id)
        // Ciphertext and IV go in one edit so they are saved together.
        prefs.edit()
            .putString("url_$prefKey", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString("iv_$prefKey", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
    }

    fun remove(id: String) {
        val prefKey = key(id)
        prefs.edit().remove("url_$prefKey").remove("iv_$prefKey").apply()
    }
}
