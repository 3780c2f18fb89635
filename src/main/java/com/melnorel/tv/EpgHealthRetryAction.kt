/*
 * A click handler that sends a one-element list holding this channel's id to onRetry.
 */
package com.melnorel.tv

class EpgHealthRetryAction(
    private val onRetry: (List<Int>) -> Unit,
    private val channel: TvChannel,
) : () -> Unit {
    override fun invoke() = retry()

    fun retry() {
        onRetry(listOf(channel.id))
    }
}
