/*
 * Decides whether a playback failure is worth another attempt, checking the HTTP status before the
 * player error code.
 */
package com.melnorel.tv

import androidx.media3.common.PlaybackException

object PlaybackErrorPolicy {
    fun isRetryable(errorCode: Int, httpStatus: Int?): Boolean {
        // When a status is present the error code is ignored, so 404 is final while 503 retries.
        if (httpStatus != null) {
            return httpStatus == 408 || httpStatus == 429 || httpStatus in 500..599
        }
        return errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
            errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
    }
}
