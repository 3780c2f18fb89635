package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * Bundles the captured screen states, index ref and list state into one no-argument callback
 * object. Each call forwards them unchanged to runScreenAction.
 */
class MainActivityScreenAction(
    private val onSelect: (Any?) -> Any?,
    private val selected: MutableState<*>,
    private val indexRef: Ref.IntRef,
    private val listState: LazyListState,
    private val flag: Boolean,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
    private val fifthState: MutableState<*>,
    private val sixthState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = runScreenAction(
        onSelect = onSelect,
        selected = selected,
        indexRef = indexRef,
        listState = listState,
        flag = flag,
        secondState = secondState,
        thirdState = thirdState,
        fourthState = fourthState,
        fifthState = fifthState,
        sixthState = sixthState
    )
}
