package com.melnorel.tv

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable2 : DisposableEffectResult {
    /**
     * Nothing was registered, so there is nothing to release.
     */
    override fun dispose() = Unit
}
