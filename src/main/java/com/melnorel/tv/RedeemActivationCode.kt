/*
 * Redeems an activation code for this device and reports success or a readable error on the
 * activation view.
 */
package com.melnorel.tv

import android.widget.Toast
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

internal suspend fun NativeTvNavigationActivity.redeemActivationCode(
    code: String,
    deviceName: String,
    view: LfxActivationView
) {
    try {
        accountSync.redeemActivation(code, deviceName)
        view.activated()
        Toast.makeText(this, "Premium activated for this device", Toast.LENGTH_LONG).show()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // TLS failures get a fixed hint about the clock and the network; other errors show their
        // own message or a default.
        val message = when (error) {
            is SSLException -> "Secure connection could not be verified. Check the TV date or try another network. HTTPS inspection can block LFX."
            else -> error.message ?: "Activation could not finish. Try again."
        }
        view.failed(message)
    }
}
