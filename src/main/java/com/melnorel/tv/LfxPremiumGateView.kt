/*
 * Builds a full-screen overlay with a centered card that asks the user to buy premium for one
 * feature. The card shows a heading, the feature's label, a FREE and PREMIUM plan comparison, two
 * actions and a note that saved data is kept. "Not now" calls back and "View Premium" calls
 * premium; the view never removes itself, so the caller must do that. Both actions redraw their
 * background on focus change and handle D-pad keys themselves, and "Not now" receives focus once
 * the view is attached.
 */
package com.melnorel.tv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class LfxPremiumGateView(
    context: Context,
    feature: LfxPremiumFeature,
    back: () -> Unit,
    premium: () -> Unit
) : FrameLayout(context) {
    init {
        background = ColorDrawable(0xf2071020.toInt())
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(30), dp(24), dp(30), dp(20))
            background = LfxSettingsVisuals.card(LfxSettingsVisuals.plum, false, resources.displayMetrics.density, false)
        }
        // The card is always 700dp wide, whatever the screen width; its height wraps its rows and
        // it stays centered in the frame.
        addView(card, LayoutParams(dp(700), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // Every text starts white and vertically centered; callers change color, gravity or line
        // count afterwards on the returned view.
        fun label(value: String, size: Int, bold: Boolean = false) = TextView(context).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER_VERTICAL
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
        card.addView(label("LFX  /  PREMIUM", 11, true).apply {
            letterSpacing = 0.12f
            setTextColor(0xffceb9f3.toInt())
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(26)))
        card.addView(label("Purchase Premium for full access", 28, true).apply { maxLines = 2 },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8); bottomMargin = dp(12) })
        // This is the only place the feature is used; its label is inserted into the sentence.
        card.addView(label("Unlock ${feature.label} with LFX Premium.", 15),
            LinearLayout.LayoutParams(MATCH_PARENT, dp(38)))
        val plans = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // The plan row has a fixed 105dp height, so plan text taller than that is clipped rather
        // than growing the card.
        card.addView(plans, LinearLayout.LayoutParams(MATCH_PARENT, dp(105)).apply { topMargin = dp(10); bottomMargin = dp(18) })
        // Each plan card gets zero width with weight 1, so the two share the row equally; only the
        // first gets a right margin, which makes the gap between them. Index 0 is drawn blue and
        // index 1 plum.
        listOf("FREE" to "One playlist\nBasic Live TV", "PREMIUM" to "Lifetime access\nUp to five devices")
            .forEachIndexed { index, item ->
                plans.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(16), dp(12), dp(16), dp(12))
                    background = LfxSettingsVisuals.card(
                        if (index == 0) LfxSettingsVisuals.blue else LfxSettingsVisuals.plum,
                        false,
                        resources.displayMetrics.density,
                        false
                    )
                    addView(label(item.first, 10, true).apply { setTextColor(0xffb9c6df.toInt()) },
                        LinearLayout.LayoutParams(MATCH_PARENT, dp(25)))
                    addView(label(item.second, 14), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { if (index == 0) rightMargin = dp(14) })
            }
        val actions = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        card.addView(actions, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)))
        val notNow = label("Not now", 14, true).apply {
            tag = "feature-action-0"
            gravity = Gravity.CENTER
            isFocusable = true
            isFocusableInTouchMode = true
            setOnClickListener { back() }
        }
        val viewPremium = label("View Premium", 14, true).apply {
            tag = "feature-action-1"
            gravity = Gravity.CENTER
            isFocusable = true
            isFocusableInTouchMode = true
            setOnClickListener { premium() }
        }
        // The actions use the same index rule as the plans: blue for "Not now", plum for "View
        // Premium", and the same weighted split and gap.
        listOf(notNow, viewPremium).forEachIndexed { index, action ->
            fun surface(focused: Boolean) = LfxSettingsVisuals.card(
                if (index == 0) LfxSettingsVisuals.blue else LfxSettingsVisuals.plum,
                focused,
                resources.displayMetrics.density,
                false
            )
            action.background = surface(false)
            // The focused state is a separate drawable from the card helper, so focus is shown by
            // replacing the background rather than by a state list.
            action.setOnFocusChangeListener { view, focused -> view.background = surface(focused) }
            // D-pad left/right moves between the two actions; up/down is swallowed.
            action.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // LEFT always targets "Not now" and RIGHT always targets "View Premium", whichever
                // action has focus. The requestFocus result is ignored and the key is consumed
                // either way. Other keys, such as center or enter, return false so the normal
                // click path can run. Key-up events are never consumed.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> notNow.requestFocus()
                    KeyEvent.KEYCODE_DPAD_RIGHT -> viewPremium.requestFocus()
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> true
                    else -> return@setOnKeyListener false
                }
                true
            }
            actions.addView(action, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { if (index == 0) rightMargin = dp(14) })
        }
        card.addView(label("Your saved playlists, favourites and history are kept.", 11).apply {
            setTextColor(0xffaebfd5.toInt())
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(36)))
        // Posting delays the focus request until the view is in a window; the check skips it if
        // the view was removed before the message ran.
        post { if (isAttachedToWindow) notNow.requestFocus() }
    }

    /**
     * Rounds to the nearest pixel: 25dp at density 1.5 gives 37.5 + 0.5 = 38.0, so 38px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
