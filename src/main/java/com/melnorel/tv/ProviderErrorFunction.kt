/*
 * Adapts the activity's providerError into a plain function value, so a holder of a (Throwable) ->
 * String gets the activity's error text.
 */
package com.melnorel.tv

// Bound reference to NativeTvNavigationActivity.providerError.
private class ProviderErrorFunction(
    private val receiver: NativeTvNavigationActivity
) : (Throwable) -> String {
    private val function = { receiver: NativeTvNavigationActivity, error: Throwable ->
        receiver.providerError(error)
    }
    override fun invoke(error: Throwable): String {
        return function(
            receiver,
            error
        )
    }
}
