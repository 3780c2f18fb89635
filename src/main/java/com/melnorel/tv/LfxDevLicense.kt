package com.melnorel.tv

/** Development builds could unlock every feature; this build keeps the licence check in force. */
object LfxDevLicense {
    const val ALL_FEATURES_UNLOCKED = false
}
