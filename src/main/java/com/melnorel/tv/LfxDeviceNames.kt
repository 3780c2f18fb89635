package com.melnorel.tv

import android.os.Build

/** Device names shown in the account's device list. */
object LfxDeviceNames {
    private const val MAX_LENGTH = 40

    /** The maker and model, without the maker repeated, e.g. "Google Pixel 8". */
    fun defaultName(): String {
        val maker = Build.MANUFACTURER.orEmpty().trim().replaceFirstChar { it.uppercase() }
        val model = Build.MODEL.orEmpty().trim()
        val name = if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
        return clean(name).ifBlank { "Android device" }
    }

    /** Control characters dropped, runs of white space folded, at most 40 characters. */
    fun clean(value: String): String =
        value.filterNot { it.isISOControl() }.replace(Regex("\\s+"), " ").trim().take(MAX_LENGTH).trim()
}
