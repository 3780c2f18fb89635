/*
 * Builds a scrollable TV settings screen with a header and a subtitle, then lays the actions out
 * three per row as focusable cards, with the first two rows taller and carrying icons. Each card
 * is appended to `buttons` in action order, so its list position equals row * 3 + col, and the key
 * handlers move focus by that index. A focus change redraws the card's background and records
 * `selected`, which focusCard later uses to put focus back. Back, or left from the first column,
 * calls the `menu` callback instead of moving focus.
 */
package com.melnorel.tv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class LfxSettingsDashboard(
    context: Context,
    accent: Int,
    subtitle: String,
    actions: List<LfxSettingsAction>,
    private val menu: () -> Unit,
) : ScrollView(context) {
    /**
     * Cards in action order; a card's position here is the same grid index the key handlers
     * compute.
     */
    private val buttons = ArrayList<View>()
    /**
     * Index of the last focused card; it starts at 0, so focusCard targets the first card before
     * any card has had focus.
     */
    private var selected = 0
    private val density get() = resources.displayMetrics.density
    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    private fun dp(v: Int) = (v * density + .5f).toInt()
    /**
     * Any size of 15 or more is bold, which covers the 32 header and both card title sizes.
     */
    private fun label(value: String, size: Int, colour: Int) = TextView(context).apply { text = value; textSize = size.toFloat(); setTextColor(colour); gravity = Gravity.CENTER_VERTICAL; if (size >= 15) setTypeface(typeface, Typeface.BOLD) }

    init {
        tag = "modern-settings-dashboard"; isFillViewport = true; isVerticalScrollBarEnabled = false; background = LfxSettingsVisuals.backdrop()
        val page = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(28), dp(18), dp(28), dp(18)) }; addView(page)
        val head = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val title = label("Settings", 32, Color.WHITE); head.addView(title, LinearLayout.LayoutParams(0, dp(45), 1f))
        val brand = label("LFX  /  MAKE IT YOURS", 10, 0xffb3c4f5.toInt()).apply { letterSpacing = 0.14f }
        head.addView(brand, LinearLayout.LayoutParams(WRAP_CONTENT, dp(40))); page.addView(head)
        page.addView(label(subtitle, 12, 0xffacb9d0.toInt()), LinearLayout.LayoutParams(MATCH_PARENT, dp(32)).apply { bottomMargin = dp(8) })
        // Seven actions give rows of 3, 3 and 1; the row number picks height, layout and
        // decoration below.
        actions.chunked(3).forEachIndexed { row, rowActions ->
            val grid = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            // Rows 0 and 1 get their own heights, and every later row shares the compact 80 dp.
            val height = when (row) { 0 -> 144; 1 -> 116; else -> 80 }
            page.addView(grid, LinearLayout.LayoutParams(MATCH_PARENT, dp(height)).apply { bottomMargin = dp(12) })
            rowActions.forEachIndexed { col, dashboardAction ->
                val index = row * 3 + col; val palette = LfxSettingsVisuals.palette(dashboardAction.id)
                val card = FrameLayout(context).apply { isFocusable = true; isFocusableInTouchMode = true; tag = "settings-card-${dashboardAction.id}"; contentDescription = "${dashboardAction.title}. ${dashboardAction.description}"; background = LfxSettingsVisuals.card(palette, false, density, row < 2) }
                val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(17), dp(12), dp(16), dp(12)) }; card.addView(body, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                if (row == 0) {
                    val kicker = label(when (dashboardAction.id) { "playlists" -> "YOUR LIBRARY"; "categories" -> "YOUR CHOICE"; else -> "YOUR LOOK" }, 9, 0xffd7d8f8.toInt()).apply { letterSpacing = 0.12f }
                    body.addView(kicker, LinearLayout.LayoutParams(MATCH_PARENT, dp(20))); body.addView(View(context), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                } else if (row == 1) body.addView(View(context), LinearLayout.LayoutParams(MATCH_PARENT, dp(24)))
                body.addView(label(dashboardAction.title, if (row < 2) 18 else 15, Color.WHITE), LinearLayout.LayoutParams(MATCH_PARENT, dp(27)))
                val text = label(dashboardAction.description, 11, 0xffdae4f4.toInt()).apply { maxLines = if (row == 0) 2 else 1 }
                body.addView(text, LinearLayout.LayoutParams(MATCH_PARENT, dp(if (row == 0) 32 else 22)))
                // Only the first two rows get an icon, pinned to the card's top-right corner.
                if (row < 2) card.addView(LfxSettingsIcon(context, dashboardAction.id, 0xf2ffffff.toInt()), FrameLayout.LayoutParams(dp(if (row == 0) 38 else 25), dp(if (row == 0) 38 else 25), Gravity.TOP or Gravity.END).apply { topMargin = dp(13); rightMargin = dp(16) })
                card.setOnClickListener { dashboardAction.action() }
                // Redraws the background with the focused state and keeps the row-based style, so
                // focus and unfocus only change the highlight.
                card.setOnFocusChangeListener { view, focused -> view.background = LfxSettingsVisuals.card(palette, focused, density, row < 2); if (focused) selected = index }
                // D-pad moves across the three-column grid; back or left from the first column opens the menu
                card.setOnKeyListener { _, key, event -> if (event.action != KeyEvent.ACTION_DOWN) false else when (key) {
                    // UP is clamped to the same column: from index 1, index - 3 is -2, which is
                    // raised to col 1, so focus stays put on the top row.
                    KeyEvent.KEYCODE_BACK -> { menu(); true }; KeyEvent.KEYCODE_DPAD_UP -> { buttons[(index - 3).coerceAtLeast(col)].requestFocus(); true }
                    // getOrNull leaves focus where it is when no card sits below, e.g. index 4
                    // with seven actions; the key is still consumed.
                    KeyEvent.KEYCODE_DPAD_DOWN -> { buttons.getOrNull(index + 3)?.requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_LEFT -> { if (col == 0) menu() else buttons[index - 1].requestFocus(); true }
                    // RIGHT stops at the row's last card: in a one-card row at index 6, 7 is
                    // lowered to 6 + 0.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { buttons[(index + 1).coerceAtMost(row * 3 + rowActions.lastIndex)].requestFocus(); true }
                    else -> false
                } }
                buttons.add(card); grid.addView(card, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { if (col < 2) rightMargin = dp(12) })
            }
            // Empty fillers take the missing columns, so cards in a short last row keep one-third
            // width.
            repeat(3 - rowActions.size) { grid.addView(View(context), LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)) }
        }
        page.addView(label("A space for your playlists. An experience that feels like you.", 10, 0xff8292af.toInt()), LinearLayout.LayoutParams(MATCH_PARENT, dp(18)))
    }
    /**
     * Restores focus to the remembered card; it does nothing when there are no actions.
     */
    fun focusCard() { buttons.getOrNull(selected)?.requestFocus() }
}
