/*
 * A flow collector that passes each emitted list of Ints, unchanged, to onVisibleGuideChannels.
 */
package com.melnorel.tv

import kotlinx.coroutines.flow.FlowCollector

private class UnifiedLiveVisibleChannelsCollector(
    private val onVisibleGuideChannels: (List<Int>) -> Unit
) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        onVisibleGuideChannels(value)
    }
}
