/*
 * Builds a full-screen, two-column TV settings screen. The left card holds the title, an icon and
 * a scrollable subtitle. The right column holds a Back button above a grid of action cards, two
 * per row. Back and each action card are added to buttons in creation order, and that index drives
 * both their tags and the D-pad handling set at the end of init. Clicking a card runs its lambda,
 * and each focus change repaints it through LfxSettingsVisuals.card.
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

class LfxSettingsPanel(
    context: Context,
    title: String,
    subtitle: String,
    actions: List<Pair<String, () -> Unit>>,
    initial: Int,
    subtitleLines: Int,
    back: () -> Unit
) : FrameLayout(context) {
    /**
     * density is read from resources on each access. buttons holds focus targets in navigation
     * order: Back is index 0 and action i sits at i + 1, so left-column cards get odd indices and
     * right-column cards get even ones.
     */
    private val density get() = resources.displayMetrics.density; private val buttons = mutableListOf<View>()
    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example, at density 1.5, dp(23)
     * gives 34.5 + .5 = 35.
     */
    private fun dp(v: Int) = (v * density + .5f).toInt()
    /**
     * Every label is vertically centred, and sizes of 15 and above, such as the main title and the
     * card headings, are drawn bold.
     */
    private fun label(value: String, size: Int, colour: Int) = TextView(context).apply { text = value; textSize = size.toFloat(); setTextColor(colour); gravity = Gravity.CENTER_VERTICAL; if (size >= 15) setTypeface(typeface, Typeface.BOLD) }
    val subtitleView: TextView
    init {
        background = LfxSettingsVisuals.backdrop()
        val root = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(28), dp(24), dp(28), dp(24)) }; addView(root, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val help = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(25), dp(24), dp(24)); background = LfxSettingsVisuals.card(LfxSettingsVisuals.palette(title), false, density, true) }
        root.addView(help, LinearLayout.LayoutParams(0, MATCH_PARENT, .34f).apply { rightMargin = dp(24) })
        help.addView(label("LFX  /  YOUR SPACE", 10, 0xffd0d7f6.toInt()).apply { letterSpacing = .13f }, LinearLayout.LayoutParams(MATCH_PARENT, dp(26)))
        help.addView(LfxSettingsIcon(context, title), LinearLayout.LayoutParams(dp(44), dp(44)).apply { topMargin = dp(16); bottomMargin = dp(20) })
        help.addView(label(title, 27, Color.WHITE).apply { maxLines = 3 }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(16) })
        // Public so callers can change the subtitle text after construction; maxLines never drops
        // below 24, even when a smaller subtitleLines is passed.
        subtitleView = label(subtitle, 13, 0xffe3e9fa.toInt()).apply {
            maxLines = maxOf(24, subtitleLines); tag = "feature-subtitle"; setLineSpacing(dp(3).toFloat(), 1f)
        }
        // The scroll view is not focusable, which keeps D-pad focus on the buttons rather than the
        // subtitle column.
        val subtitleScroll = ScrollView(context).apply { isVerticalScrollBarEnabled = false; isFocusable = false; addView(subtitleView) }
        help.addView(subtitleScroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        help.addView(label("YOUR MEDIA. YOUR WAY.", 9, 0xffcbceec.toInt()).apply { letterSpacing = .1f }, LinearLayout.LayoutParams(MATCH_PARENT, dp(24)))
        val controls = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }; root.addView(controls, LinearLayout.LayoutParams(0, MATCH_PARENT, .66f))
        val top = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // Back is created first, so it is buttons[0] with tag feature-action-0; unfocused it shows
        // the dimmed blue card, and focused the full one.
        label("‹  Back", 13, Color.WHITE).apply { gravity = Gravity.CENTER; isFocusable = true; isFocusableInTouchMode = true; tag = "feature-action-0"; background = LfxSettingsVisuals.card(LfxSettingsVisuals.blue, false, density, false); setOnClickListener { back() }; setOnFocusChangeListener { view, focused -> view.background = LfxSettingsVisuals.card(LfxSettingsVisuals.blue, focused, density, false) } }.also { buttons.add(it); top.addView(it, LinearLayout.LayoutParams(dp(110), dp(40))) }
        top.addView(label("PERSONALISE YOUR EXPERIENCE", 9, 0xff9faccb.toInt()).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.END; letterSpacing = .1f }, LinearLayout.LayoutParams(0, dp(40), 1f))
        controls.addView(top, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)))
        val actionView = ScrollView(context).apply { isVerticalScrollBarEnabled = false; isFillViewport = false }
        val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }; actionView.addView(grid); controls.addView(actionView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // Actions go two per row, and the action at row r, column c becomes button 2r + c + 1,
        // matching its tag; for example, the fifth action (row 2, column 0) is index 5.
        actions.chunked(2).forEachIndexed { rowIndex, pair ->
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }; grid.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, dp(104)).apply { bottomMargin = dp(12) })
            pair.forEachIndexed { column, item ->
                val titleParts = item.first.split(" · ", limit = 2); val palette = LfxSettingsVisuals.palette(item.first)
                FrameLayout(context).apply {
                    isFocusable = true; isFocusableInTouchMode = true; tag = "feature-action-${rowIndex * 2 + column + 1}"; contentDescription = item.first; background = LfxSettingsVisuals.card(palette, false, density, false); setOnClickListener { item.second() }; setOnFocusChangeListener { view, focused -> view.background = LfxSettingsVisuals.card(palette, focused, density, false) }
                    val cell = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(13), dp(16), dp(12)) }; addView(cell, LayoutParams(MATCH_PARENT, MATCH_PARENT)); buttons.add(this)
                    cell.addView(LfxSettingsIcon(context, item.first, 0xffccddf5.toInt()), LinearLayout.LayoutParams(dp(23), dp(23)).apply { bottomMargin = dp(7) })
                    // Leading ↻, ‹, ＋ glyphs and spaces are stripped from the heading, while
                    // contentDescription keeps the full title.
                    cell.addView(label(titleParts[0].trimStart('↻', '‹', '＋', ' '), 15, Color.WHITE).apply { maxLines = 2 }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                    if (titleParts.size > 1) cell.addView(label(titleParts[1], 10, 0xffc9d7f0.toInt()).apply { maxLines = 1 }, LinearLayout.LayoutParams(MATCH_PARENT, dp(19)))
                    row.addView(this, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { if (column == 0) rightMargin = dp(12) })
                }
            }
            // When the last row has one action, an empty spacer keeps that card at half width
            // instead of stretching it across the row.
            if (pair.size == 1) row.addView(View(context), LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        }
        // Only key-down events are handled: arrow keys are consumed, so default focus search never
        // runs for them. Key-up events and other keys return false and fall through to the view's
        // default handling.
        buttons.forEachIndexed { index, view -> view.setOnKeyListener { _, code, event ->
            if (event.action != KeyEvent.ACTION_DOWN) false else when (code) {
                // Up from Back or from the first row (indices 1 and 2) goes to Back; otherwise
                // focus moves one row up, for example 6 → 4.
                KeyEvent.KEYCODE_DPAD_UP -> { buttons[if (index > 2) index - 2 else 0].requestFocus(); true }
                // Down from Back enters the first card, or stays on Back when there are no
                // actions. From a card it moves one row down, for example 3 → 5, and stays put
                // when no such index exists.
                KeyEvent.KEYCODE_DPAD_DOWN -> { val target = if (index == 0) minOf(1, buttons.lastIndex) else (index + 2).takeIf { it < buttons.size } ?: index; buttons[target].requestFocus(); true }
                // Left from a right-column card (even index) moves to its neighbour, while from a
                // left-column card or from Back it goes to Back.
                KeyEvent.KEYCODE_DPAD_LEFT -> { buttons[if (index != 0 && index % 2 != 1) index - 1 else 0].requestFocus(); true }
                // Right from Back enters the first card. From a left-column card it moves to the
                // right neighbour if one exists and otherwise stays; right-column cards keep
                // focus.
                KeyEvent.KEYCODE_DPAD_RIGHT -> { val target = if (index == 0) minOf(1, buttons.lastIndex) else if (index % 2 == 1) (index + 1).takeIf { it < buttons.size } ?: index else index; buttons[target].requestFocus(); true }
                else -> false
            } } }
        // Posted so focus is requested after the view is laid out, and skipped if the panel was
        // detached in the meantime. initial is clamped, so -1 focuses Back and an index past the
        // end focuses the last card.
        post { if (isAttachedToWindow) buttons[initial.coerceIn(0, buttons.lastIndex)].requestFocus() }
    }
}
