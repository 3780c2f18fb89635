/*
 * Stores one set of Xtream login details encrypted in app-private shared preferences. save turns
 * server, user and password into JSON, encrypts it with AES-GCM under a keystore key, and writes
 * ciphertext and IV as Base64. read reverses this and returns null on any gap or failure. clear
 * wipes the stored entries but not the key.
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
import org.json.JSONObject

class CredentialVault(context: Context) {
    private val prefs = context.getSharedPreferences("lfx_secure_login", Context.MODE_PRIVATE)
    private val alias = "lfx_xtream_login_v1"

    // Reuses the AES key from the Android keystore, creating it on first use.
    private fun key(): SecretKey {
        // The keystore must be loaded before lookup; a missing alias falls through to generating a
        // 256-bit GCM key with no padding.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }

    fun save(credentials: XtreamCredentials) {
        val json = JSONObject()
            .put("server", credentials.server)
            .put("user", credentials.username)
            .put("pass", credentials.password)
            .toString()
        val data = json.toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher creates a fresh one on each save; read needs that exact
        // IV, so it is stored beside the payload.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encrypted = cipher.doFinal(data)
        prefs.edit()
            .putString("payload", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Missing payload or IV returns null early; a wrong key, failed tag check or malformed JSON
     * throws and is caught, also yielding null.
     */
    fun read(): XtreamCredentials? = try {
        val payload = prefs.getString("payload", null) ?: return null
        val ivText = prefs.getString("iv", null) ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, Base64.decode(ivText, Base64.NO_WRAP))
        )
        val plain = cipher.doFinal(Base64.decode(payload, Base64.NO_WRAP))
            .toString(Charsets.UTF_8)
        JSONObject(plain).run {
            XtreamCredentials(
                getString("server"),
                getString("user"),
                getString("pass")
            )
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Removes payload and IV together; the keystore key stays and is reused by the next save.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
