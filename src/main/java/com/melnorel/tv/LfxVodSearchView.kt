/*
 * A full-screen search panel for movies or series that searches as the user types, runs the
 * supplied suspend search on the given scope and shows matches in a poster grid driven by a D-pad.
 * Typing, submit and dispose each bump a shared generation counter. A launched search or a pending
 * focus retry only acts if its captured serial still matches that counter, so stale replies are
 * dropped. Key listeners on the back button, input, buttons and grid cells route focus explicitly
 * instead of relying on default focus search. dispose stops pending work and marks the panel
 * closed, and restoreFocus rebinds cells and returns focus to the last selected cell or the input.
 */
package com.melnorel.tv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * kind must be "movie" or "series" (checked in init). isWatched defaults to marking nothing as
 * watched. canFocus is consulted before every focus request on grid cells and on first attach.
 */
class LfxVodSearchView(
    context: Context,
    private val profile: SavedPlaylist,
    private val kind: String,
    private val scope: CoroutineScope,
    private val searchTitles: suspend (String) -> List<VodTitle>,
    private val isWatched: (VodTitle) -> Boolean = { false },
    private val artwork: (ImageView, String) -> Unit,
    private val describeError: (Throwable) -> String,
    private val canFocus: () -> Boolean,
    private val onClose: () -> Unit,
    private val onOpen: (VodTitle) -> Unit,
) : FrameLayout(context) {
    private val navy = Color.rgb(7, 12, 22)
    private val surface = Color.rgb(23, 36, 53)
    private val accent = Color.rgb(113, 205, 255)
    private val muted = Color.rgb(154, 177, 202)
    // Five columns on screens at least 800dp wide, otherwise four. The same value feeds
    // GridLayoutManager and the D-pad arithmetic in bindResult, so both agree on row boundaries.
    private val columns = if (resources.configuration.screenWidthDp >= 800) 5 else 4
    private var results: List<VodTitle> = emptyList()
    private var closed = false
    // Incremented by every real term change, every submit and dispose. Async work captures it and
    // gives up once it no longer matches.
    private var generation = 0
    private var request: Job? = null
    // Last token list seen by the text watcher. Edits that leave the token list unchanged neither
    // clear results nor restart the search.
    private var editedTerms: List<String> = emptyList()
    // Adapter position of the last focused or opened cell, or NO_POSITION. restoreFocus returns
    // focus here.
    private var selectedResult = RecyclerView.NO_POSITION
    // At most one global-layout listener waits to focus a cell at a time. clearPendingFocus
    // detaches it.
    private var pendingFocusLayout: ViewTreeObserver.OnGlobalLayoutListener? = null
    private val input = EditText(context)
    private val status = label("Enter a title or year to search all categories.", 13)
    private val grid = RecyclerView(context)
    private val resultAdapter = Results()
    private val search = button("Search")
    private val clear = button("Clear")
    private val back = button("‹  Back")
    // Debounced search that passes moveFocus = false so the keyboard and focus stay in the input
    // while the user keeps typing.
    private val autoSearch = Runnable { submit(moveFocus = false) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Deferred until after attach so the focus and keyboard requests reach a view already in
        // the window. generation == 0 means nothing has been typed or searched yet, so a later
        // re-attach does not pull focus back to the input.
        post {
            if (!closed && generation == 0 && canFocus()) {
                input.requestFocus()
                showKeyboard()
            }
        }
    }

    init {
        // Any other kind throws IllegalArgumentException, which lets every label below branch on
        // just "movie" versus anything else.
        require(kind == "movie" || kind == "series")
        setBackgroundColor(navy)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(18), dp(28), dp(12))
        }
        addView(root, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        back.tag = "vod-search-back"
        back.setOnClickListener { onClose() }
        root.addView(back, LinearLayout.LayoutParams(dp(112), dp(36)))
        root.addView(label(if (kind == "movie") "Search Movies" else "Search Series", 28, true), LinearLayout.LayoutParams(MATCH_PARENT, dp(44)))
        root.addView(label("${profile.name} · All categories", 12).apply { setTextColor(muted) }, LinearLayout.LayoutParams(MATCH_PARENT, dp(26)))
        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            input.id = View.generateViewId()
            input.tag = "vod-search-input"
            input.setSingleLine()
            input.hint = "Title or year…"
            input.setTextColor(Color.WHITE)
            input.setHintTextColor(muted)
            input.textSize = 17f
            input.setPadding(dp(14), 0, dp(14), 0)
            input.background = shape(surface)
            input.filters = arrayOf(InputFilter.LengthFilter(100))
            input.imeOptions = EditorInfo.IME_ACTION_SEARCH
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // Both the IME search action and a hardware Enter key-down submit. Returning true
            // consumes the event.
            input.setOnEditorActionListener { _, action, event ->
                if (action == EditorInfo.IME_ACTION_SEARCH || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                    submit(); true
                } else false
            }
            // Any change of the search terms drops the current results and schedules a debounced search.
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                    val terms = VodSearch.tokens(value?.toString().orEmpty())
                    if (terms == editedTerms) return
                    editedTerms = terms
                    // Bumping generation invalidates an in-flight search even if it has already
                    // returned from searchTitles and is past the cancellation point.
                    generation++
                    request?.cancel()
                    input.removeCallbacks(autoSearch)
                    clearPendingFocus()
                    results = emptyList()
                    selectedResult = RecyclerView.NO_POSITION
                    resultAdapter.notifyDataSetChanged()
                    status.text = if (terms.isEmpty()) "Enter a title or year to search all categories." else "Searching your library…"
                    // Each edit first removes the previous callback, so only the last edit within
                    // 180 ms triggers a search. Clearing the text leaves the prompt without
                    // searching.
                    if (terms.isNotEmpty()) input.postDelayed(autoSearch, 180)
                }
                override fun afterTextChanged(value: Editable?) {}
            })
            search.tag = "vod-search-submit"
            clear.tag = "vod-search-clear"
            search.setOnClickListener { submit() }
            // setText("") runs the text watcher, which empties results and resets the status
            // before the keyboard is reopened.
            clear.setOnClickListener { input.setText(""); input.requestFocus(); showKeyboard() }
            addView(input, LinearLayout.LayoutParams(0, dp(46), 1f))
            addView(search, LinearLayout.LayoutParams(dp(100), dp(46)).apply { leftMargin = dp(10) })
            addView(clear, LinearLayout.LayoutParams(dp(84), dp(46)).apply { leftMargin = dp(8) })
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))
        status.setTextColor(muted)
        status.maxLines = 2
        status.tag = "vod-search-status"
        root.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, dp(42)))
        grid.tag = "vod-search-results"
        grid.layoutManager = GridLayoutManager(context, columns)
        grid.adapter = resultAdapter
        grid.itemAnimator = null
        grid.clipToPadding = false
        grid.setPadding(0, 0, 0, dp(16))
        grid.setItemViewCacheSize(5)
        root.addView(grid, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(label("OK  Open title     ·     UP  Search again     ·     BACK  Close search", 11).apply {
            setTextColor(muted)
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(24)))

        input.nextFocusRightId = search.id
        // Pointing left focus at itself keeps LEFT inside the input instead of escaping the panel.
        input.nextFocusLeftId = input.id
        input.setOnKeyListener { _, key, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (key) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // With no results, DOWN lands on Search so focus always has a target below the
                    // input.
                    if (results.isEmpty()) {
                        search.requestFocus()
                    } else {
                        focusResult(0)
                    }
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> { back.requestFocus(); true }
                else -> false
            }
        }
        back.setOnKeyListener { _, key, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (key) {
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> { input.requestFocus(); true }
                // UP and LEFT are consumed on the back button so focus cannot leave the panel from
                // the top-left corner.
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> true
                else -> false
            }
        }
        // Index 0 is Search and 1 is Clear. LEFT from Clear goes to Search and LEFT from Search
        // goes to the input. RIGHT from either lands on Clear.
        listOf(search, clear).forEachIndexed { index, view ->
            view.setOnKeyListener { _, key, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (key) {
                    KeyEvent.KEYCODE_DPAD_UP -> { input.requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_DOWN -> { if (results.isNotEmpty()) focusResult(0); true }
                    KeyEvent.KEYCODE_DPAD_LEFT -> { if (index == 0) input.requestFocus() else search.requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { clear.requestFocus(); true }
                    else -> false
                }
            }
        }
    }

    private fun submit(moveFocus: Boolean = true) {
        removeCallbacks(autoSearch)
        val query = input.text.toString().trim()
        // The same tokenizer as the watcher decides emptiness, so whitespace-only input never
        // launches a search.
        if (VodSearch.tokens(query).isEmpty()) {
            status.text = "Enter a title or year first."
            input.requestFocus()
            return
        }
        // The serial is captured before launching. Results are published only if no later edit,
        // submit or dispose has changed generation.
        val serial = ++generation
        request?.cancel()
        if (moveFocus) hideKeyboard()
        results = emptyList()
        resultAdapter.notifyDataSetChanged()
        status.text = "Searching all ${if (kind == "movie") "movies" else "series"} in ${profile.name}…"
        request = scope.launch {
            try {
                val found = searchTitles(query)
                // Checked after the suspension point because the panel may have been closed,
                // detached or superseded while searchTitles ran.
                if (closed || serial != generation || !isAttachedToWindow) return@launch
                results = found
                selectedResult = RecyclerView.NO_POSITION
                resultAdapter.notifyDataSetChanged()
                status.text = when {
                    found.isEmpty() -> "No matches for “$query”. Try a shorter title or another year."
                    // A count at or above RESULT_LIMIT is treated as truncated and the user is
                    // asked to refine.
                    found.size >= VodSearch.RESULT_LIMIT -> "Showing the first 200 matches · Refine your search for more specific results."
                    else -> "${found.size} ${if (found.size == 1) "result" else "results"} for “$query” · ${profile.name}"
                }
                // Auto-searches (moveFocus false) leave focus in the input. Explicit submits move
                // it to the first cell, or back to the input on no matches.
                if (moveFocus) if (found.isNotEmpty()) focusResult(0) else input.requestFocus()
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so a superseded search ends quietly instead of showing
                // an error.
                throw cause
            } catch (cause: Exception) {
                // Failures from an outdated search are ignored. Only the current one reports its
                // error.
                if (!closed && serial == generation) status.text = "Search unavailable: ${describeError(cause)} Press Search to retry."
            }
        }
    }

    // Marks the panel closed and invalidates every captured serial, so any search result or focus
    // retry still queued does nothing.
    fun dispose() { closed = true; generation++; request?.cancel(); removeCallbacks(autoSearch); clearPendingFocus(); hideKeyboard() }

    // Rebinding all cells re-evaluates isWatched and focus backgrounds before focus returns to the
    // remembered cell.
    fun restoreFocus() { hideKeyboard(); resultAdapter.notifyDataSetChanged(); if (results.isNotEmpty() && selectedResult >= 0) focusResult(selectedResult) else input.requestFocus() }

    private fun showKeyboard() {
        val keyboard = context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() = (context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(input.windowToken, 0)

    // The position is clamped, e.g. 7 with five results becomes 4. If the cell's holder is bound
    // and takes focus, that is the whole job. Otherwise the grid scrolls and retries until the
    // cell exists.
    private fun focusResult(position: Int) {
        if (closed || results.isEmpty()) return
        clearPendingFocus()
        val target = position.coerceIn(0, results.lastIndex)
        selectedResult = target
        val serial = generation
        val view = grid.findViewHolderForAdapterPosition(target)?.itemView
        // When canFocus() is false the direct request is skipped but retries are still scheduled.
        // Each retry re-checks canFocus, so focus lands only once it is allowed.
        if (!canFocus() || view?.requestFocus() != true) {
            grid.scrollToPosition(target)
            fun focusCurrent() {
                if (!closed && serial == generation && hasWindowFocus() && canFocus()) {
                    grid.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus()
                }
            }
            focusCurrent()
            // Retries right away, after the next message and on the following animation frame,
            // covering scrolls that bind the holder at different times.
            grid.post {
                focusCurrent()
                grid.postOnAnimation { focusCurrent() }
            }
            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself when stale or refused, or once a laid-out (width
                    // > 0) cell accepts focus. Otherwise it keeps trying on every layout pass.
                    if (closed || serial != generation || !canFocus()) {
                        clearPendingFocus()
                        return
                    }
                    val next = grid.findViewHolderForAdapterPosition(target)?.itemView
                    if (next != null && hasWindowFocus() && next.width > 0 && next.requestFocus()) clearPendingFocus()
                }
            }
            pendingFocusLayout = listener
            grid.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }

    private fun clearPendingFocus() {
        // A dead ViewTreeObserver throws on removal, so the listener is only removed while the
        // observer is alive.
        pendingFocusLayout?.let { if (grid.viewTreeObserver.isAlive) grid.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        pendingFocusLayout = null
    }

    // Reads the outer results list directly. Each cell is a vertical layout whose child 0 is the
    // poster and child 1 is the caption, an order bindResult depends on.
    private inner class Results : RecyclerView.Adapter<Result>() {
        override fun getItemCount() = results.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Result {
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                isFocusable = true; isFocusableInTouchMode = true; setPadding(dp(5), dp(5), dp(5), dp(5))
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(4), dp(4), dp(4), dp(10)) }
                // Poster cells keep a 2:3 aspect ratio based on the column width.
                addView(object : ImageView(context) {
                    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                        // Height follows width at 2:3, e.g. a 200 px wide cell gets a 300 px
                        // poster.
                        setMeasuredDimension(measuredWidth, measuredWidth * 3 / 2)
                    }
                }.apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = shape(surface); clipToOutline = true }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                addView(label("", 12, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)))
            }
            return Result(root)
        }
        override fun onBindViewHolder(holder: Result, position: Int) = bindResult(holder, position)
    }

    private fun bindResult(holder: Result, position: Int) {
        val title = results[position]
        val root = holder.itemView as LinearLayout
        (root.getChildAt(1) as TextView).text = (if (isWatched(title)) "✓  " else "") + title.name + if (title.year.isBlank()) "" else " · ${title.year}"
        artwork(root.getChildAt(0) as ImageView, title.poster)
        // The background is set from current focus because a recycled view can be rebound while it
        // holds focus.
        root.background = shape(if (root.hasFocus()) Color.rgb(26, 58, 79) else navy, root.hasFocus())
        root.setOnFocusChangeListener { view, focused ->
            view.background = shape(if (focused) Color.rgb(26, 58, 79) else navy, selected = focused)
            if (focused) holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { selectedResult = it }
        }
        // The title is captured at bind time. The position check rejects clicks on a holder no
        // longer bound to the adapter.
        root.setOnClickListener { val value = holder.bindingAdapterPosition; if (value == RecyclerView.NO_POSITION) return@setOnClickListener; selectedResult = value; hideKeyboard(); onOpen(title) }
        root.setOnKeyListener { _, key, event ->
            val value = holder.bindingAdapterPosition
            if (value == RecyclerView.NO_POSITION || event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (key) {
                // Grid moves use the column count. With 5 columns, position 7 goes UP to 2, LEFT
                // to 6, RIGHT to 8 if it exists, and DOWN to 12 only if it exists. UP from the
                // first row returns to the input. Every direction is consumed, so edges do not
                // leak focus.
                KeyEvent.KEYCODE_DPAD_UP -> { if (value < columns) input.requestFocus() else focusResult(value - columns); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { if (value + columns < results.size) focusResult(value + columns); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { if (value % columns > 0) focusResult(value - 1); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { if (value % columns < columns - 1 && value < results.lastIndex) focusResult(value + 1); true }
                else -> false
            }
        }
    }

    private class Result(root: View) : RecyclerView.ViewHolder(root)

    // Rounds to the nearest pixel, e.g. 28dp at density 2.625 is 73.5 + 0.5 = 74 px.
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()
    // A rounded 8dp rectangle. Selected cells get a 2dp accent outline.
    private fun shape(color: Int, selected: Boolean = false) = GradientDrawable().apply { setColor(color); cornerRadius = dp(8).toFloat(); if (selected) setStroke(dp(2), accent) }
    private fun label(value: String, size: Int, bold: Boolean = false) = TextView(context).apply { text = value; textSize = size.toFloat(); setTextColor(Color.WHITE); typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT; gravity = Gravity.CENTER_VERTICAL }
    // A generated id lets input.nextFocusRightId reference Search. Focus swaps the fill to accent
    // and the text to navy.
    private fun button(value: String) = label(value, 14, true).apply { id = View.generateViewId(); isFocusable = true; isFocusableInTouchMode = true; gravity = Gravity.CENTER; background = shape(surface); setOnFocusChangeListener { view, focused -> view.background = shape(if (focused) accent else surface); (view as TextView).setTextColor(if (focused) navy else Color.WHITE) } }
}
