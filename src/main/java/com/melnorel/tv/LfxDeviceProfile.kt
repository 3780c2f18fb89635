/*
 * Builds a registered-device profile from a JSON object and derives a one-line summary label from
 * it. The parse method filters and deduplicates the device array, and the label picks its wording
 * from the two flags.
 */
package com.melnorel.tv

import org.json.JSONObject

data class LfxDeviceProfile(
    val devices: List<LfxRegisteredDevice>,
    val unlimited: Boolean = false,
    val deviceOnly: Boolean = false
) {
    /**
     * When both flags are set, unlimited wins over deviceOnly; otherwise the count is shown
     * against a fixed limit of 5, so three devices read "3 / 5 devices registered".
     */
    val label: String get() = if (unlimited)
        "${devices.size} devices · Administrator unlimited access"
    else if (deviceOnly)
        "Premium activated for this device"
    else
        "${devices.size} / 5 devices registered"

    companion object {
        fun parse(value: JSONObject): LfxDeviceProfile? {
            // Returns null only when the devices array is absent; an empty array yields a profile
            // with no devices.
            val arr = value.optJSONArray("devices") ?: return null
            val currentId = value.optString("deviceId")
            val devices = buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val id = item.optString("device").takeIf { it.isNotBlank() } ?: continue
                    val name = LfxDeviceNames.clean(item.optString("name")).ifBlank { "Android device" }
                    add(LfxRegisteredDevice(id, name, id == currentId))
                }
            }.distinctBy { it.id }
            return LfxDeviceProfile(
                devices = devices,
                unlimited = value.optBoolean("unlimitedDevices"),
                deviceOnly = value.optBoolean("deviceOnly")
            )
        }
    }
}
