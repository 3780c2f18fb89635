/*
 * Shows one search hit as a full-width action reading programme name (or channel title), channel
 * title and label; choosing it passes only the channel.
 */
package com.melnorel.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.SearchResultItem(
    items: List<LfxProgramSearchResult>,
    index: Int,
    onChoose: (TvChannel) -> Unit
) {
    val result = items[index]
    LfxFeatureAction(
        "${result.program?.name ?: result.channel.title}  •  ${result.channel.title}  •  ${result.description}",
        { onChoose(result.channel) },
        Modifier.fillMaxWidth()
    )
}
