/*
 * Adapts a span function that takes a title into the grid's index-based span callback. It looks up
 * items[index] and passes scope and index through unchanged.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class PosterItemSpan(
    private val span: (LazyGridItemSpanScope, Int, VodTitle) -> GridItemSpan,
    private val items: List<VodTitle>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, index, items[index])
}
