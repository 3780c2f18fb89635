/*
 * Builds a TV overlay that lists every MovieSort value in a panel at the top right, over a
 * translucent backdrop that calls onClose when tapped. Each option row handles D-pad keys itself:
 * it moves focus up and down through the options list, swallows left and right, and reports a
 * click through onChoose. After the overlay is attached, focus lands on the row of the sort passed
 * in as selected. The menu never removes itself, because choosing and closing only invoke the
 * callbacks.
 */
package com.melnorel.tv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class LfxMovieSortMenu(
    context: Context,
    selected: MovieSort,
    onChoose: (MovieSort) -> Unit,
    onClose: () -> Unit,
    libraryLabel: String = "MOVIES"
) : FrameLayout(context) {
    private val options = mutableListOf<TextView>()
    /**
     * MovieSort.entries and options share one order, so options[initial] is the selected sort's
     * row.
     */
    private val initial = MovieSort.entries.indexOf(selected)

    /**
     * Rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density + 0.5f).toInt()
    private fun shape(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = 8.dp().toFloat() }

    init {
        tag = "movie-sort-menu"
        // The clickable backdrop turns taps outside the panel into onClose. The panel is also
        // clickable, so taps inside it are consumed and never reach this listener.
        isClickable = true; setBackgroundColor(Color.argb(65, 0, 0, 0)); setOnClickListener { onClose() }
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(8.dp(), 8.dp(), 8.dp(), 8.dp())
            background = shape(Color.rgb(15, 24, 38)); elevation = 12.dp().toFloat(); isClickable = true
        }
        addView(panel, FrameLayout.LayoutParams(236.dp(), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply { topMargin = 58.dp(); rightMargin = 18.dp() })
        panel.addView(TextView(context).apply { text = "SORT $libraryLabel"; textSize = 11f; setTextColor(Color.rgb(154, 177, 202)); setPadding(12.dp(), 0, 0, 0); gravity = Gravity.CENTER_VERTICAL }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 28.dp()))
        MovieSort.entries.forEachIndexed { index, sort ->
            TextView(context).apply {
                // Unselected labels get spaces in place of the check mark so all labels line up.
                tag = "movie-sort-${sort.name}"; text = "${if (sort == selected) "✓  " else "    "}${sort.label}"
                textSize = 14f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER_VERTICAL; setPadding(12.dp(), 0, 8.dp(), 0)
                isFocusable = true; isFocusableInTouchMode = true; setTextColor(Color.WHITE); background = shape(0)
                // A focused row is highlighted light with dark text, and losing focus restores a
                // transparent background and white text.
                setOnFocusChangeListener { v, focused -> (v as TextView).background = shape(if (focused) Color.rgb(113, 205, 255) else 0); v.setTextColor(if (focused) Color.rgb(7, 12, 22) else Color.WHITE) }
                setOnClickListener { onChoose(sort) }
                // Only key-down events act, and key-up events return false and pass on.
                setOnKeyListener { _, code, event -> if (event.action != KeyEvent.ACTION_DOWN) false else when (code) {
                    // Indices are clamped, so UP on the first row and DOWN on the last keep focus
                    // where it is; this relies on options being fully filled before any key
                    // arrives.
                    KeyEvent.KEYCODE_DPAD_UP -> { options[(index - 1).coerceAtLeast(0)].requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_DOWN -> { options[(index + 1).coerceAtMost(options.lastIndex)].requestFocus(); true }
                    // Left/right are consumed so focus stays in the menu.
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> true
                    else -> false
                }}
                // Rows are appended in entries order, which the index arithmetic above depends on.
                options += this
                panel.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40.dp()).apply { bottomMargin = 2.dp() })
            }
        }
    }
    /**
     * Posting defers the focus request until after layout, and the check skips it if the menu was
     * detached or hidden in the meantime.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); post { if (isAttachedToWindow && isShown) options[initial].requestFocus() } }
}
