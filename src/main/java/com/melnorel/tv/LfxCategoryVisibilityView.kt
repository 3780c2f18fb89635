/*
 * Hosts a Compose screen inside a FrameLayout that lists the categories of one section, each with
 * its own shown or hidden state. The screen starts in a loading state. Its owner later calls
 * loaded with the list, or failed, and the Compose content switches because categories and error
 * are Compose state. The ids that start hidden are copied into a snapshot list. toggle flips an id
 * in that list, so its row redraws at once, and reports the new hide flag through onToggle.
 */
package com.melnorel.tv

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * The categories of one kind (live, movie or series) of a playlist, each shown or hidden with OK.
 * Categories arrive through loaded (or failed) once loadCategoryVisibility has fetched them.
 */
class LfxCategoryVisibilityView(
    context: Context,
    title: String,
    hidden: Set<String>,
    private val onToggle: (String, Boolean) -> Unit,
) : FrameLayout(context) {
    /**
     * null means the categories have not arrived yet. An empty list is shown as an empty
     * LazyColumn.
     */
    private val categories = mutableStateOf<List<TvCategory>?>(null)
    private val error = mutableStateOf(false)
    /**
     * A snapshot state list, so that rows read through LfxCategoryItem recompose when an id is
     * added or removed.
     */
    private val hiddenIds = mutableStateListOf<String>().apply { addAll(hidden) }

    init {
        setBackgroundColor(0xFF091725.toInt())
        addView(ComposeView(context).apply {
            setContent {
                Column(Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(title.uppercase(), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("OK shows or hides a category. Hidden categories leave the browser.", color = TextMuted, fontSize = 13.sp)
                    val items = categories.value
                    // The error check comes first, so calling failed after loaded still shows the
                    // error text.
                    when {
                        error.value -> Text("The categories could not be loaded. Go back and try again.", color = Color(0xFFFFB6B6), fontSize = 14.sp)
                        items == null -> Text("Loading categories…", color = TextMuted, fontSize = 14.sp)
                        else -> LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            items(items.size) { LfxCategoryItem(items, it, hiddenIds, ::toggle) }
                        }
                    }
                }
            }
        }, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun toggle(id: String) {
        // hide is true when the id is currently shown. For example, toggling "12" while hiddenIds
        // holds "12" removes it and calls onToggle("12", false).
        val hide = id !in hiddenIds
        if (hide) hiddenIds.add(id) else hiddenIds.remove(id)
        onToggle(id, hide)
    }

    /**
     * Setting the state from outside the composition is enough to trigger a redraw.
     */
    fun loaded(list: List<TvCategory>) { categories.value = list }

    fun failed() { error.value = true }
}
