/*
 * Forwards each emitted list of Ints, unchanged and in order, to the callback.
 */
package com.melnorel.tv

import kotlinx.coroutines.flow.FlowCollector

private class VisibleGuideCollector(
    private val onVisibleGuideChannels: (List<Int>) -> Unit
) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        onVisibleGuideChannels(value)
    }
}
