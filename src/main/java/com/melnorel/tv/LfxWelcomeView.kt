/*
 * Builds the whole welcome screen in code and only wires clicks to the callbacks the caller passes
 * in. The screen has a top bar, a preview pane on the left and an action column on the right. In
 * the preview pane, chip buttons swap the screenshot and mark which chip is selected. The
 * add-playlist button opens a two-item chooser that routes to either xtream or m3u. Every button
 * comes from one helper that draws its focus state for remote navigation. After the tree is
 * attached, focus is posted to the add-playlist button.
 */
package com.melnorel.tv

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

/** Welcome screen with screenshot previews and the playlist, sign-in and activation entry points. */
class LfxWelcomeView(
    context: Context,
    xtream: () -> Unit,
    m3u: () -> Unit,
    signIn: () -> Unit,
    features: () -> Unit,
    activate: (() -> Unit)? = null
) : FrameLayout(context) {
    init {
        tag = "lfx-spotlight"
        setBackgroundColor(Color.rgb(7, 12, 22))
        lateinit var add: TextView
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(46), dp(20), dp(46), dp(22))
        }
        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply {
                setImageResource(R.drawable.lfx_brand_logo)
                scaleType = ImageView.ScaleType.FIT_START
                contentDescription = "LFX Player"
            }, LinearLayout.LayoutParams(dp(140), dp(56)))
            // Zero width with weight 1 takes all leftover width, pushing the buttons to the right
            // edge.
            addView(Space(context), LinearLayout.LayoutParams(0, 1, 1f))
            // Added only when an activate callback is given, so the bar holds one or two buttons.
            if (activate != null) addView(button(context, "Activate Premium", false, activate),
                LinearLayout.LayoutParams(dp(170), dp(48)).apply { rightMargin = dp(12) })
            addView(button(context, "Sign in", false, signIn), LinearLayout.LayoutParams(dp(126), dp(48)))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Its height is 0 with weight 1, so it fills the vertical space left under the top bar.
        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val poster = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
            }
            // Preview screenshots, switched by the chip buttons below the image.
            val screenshots = listOf(
                "EPG guide" to R.drawable.welcome_epg,
                "Sports Guide" to R.drawable.welcome_sports,
                "Playlists" to R.drawable.welcome_playlists
            )
            val image = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.rgb(11, 20, 34))
                setImageResource(screenshots[0].second); contentDescription = "EPG guide — actual LFX screenshot"
            }
            // Height 0 with weight 1 lets the image take whatever the chip row and caption leave
            // in the poster column.
            poster.addView(image, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { bottomMargin = dp(10) })
            val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            val chips = mutableListOf<TextView>()
            // Keeps exactly one chip selected and tinted light blue, all others white; the index
            // must lie within screenshots (0 to 2).
            fun select(index: Int) {
                image.setImageResource(screenshots[index].second)
                image.contentDescription = "${screenshots[index].first} — actual LFX screenshot"
                chips.forEachIndexed { i, view -> view.isSelected = i == index; view.setTextColor(if (i == index) Color.rgb(156, 230, 255) else Color.WHITE) }
            }
            // Each click lambda captures its own i, so the third chip calls select(2); chips share
            // the width equally, with a 5 dp gap before every chip but the first.
            screenshots.forEachIndexed { i, (text, _) ->
                chips += button(context, text, false) { select(i) }.apply { textSize = 11f }
                buttons.addView(chips.last(), LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                    if (i > 0) leftMargin = dp(5)
                })
            }
            poster.addView(buttons, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            poster.addView(label(context, "Actual LFX screens · Example provider listings", 10f, Color.rgb(161, 179, 201)).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
            // Must run after the chips exist; the image was already set at creation, so this call
            // matters mainly for highlighting the first chip.
            select(0)
            // Poster and copy both have weight 1, so the row splits evenly apart from the 34 dp
            // gap.
            addView(poster, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { rightMargin = dp(34) })

            val copy = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            copy.addView(label(context, "WELCOME TO LFX", 12f, Color.rgb(156, 221, 246), true))
            copy.addView(label(context, "Your screen.\nYour way to watch.", 32f, bold = true),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) })
            copy.addView(label(context, "Connect your playlist and make yourself at home.", 15f, Color.rgb(161, 179, 201)),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14); bottomMargin = dp(20) })
            // Item index 0 calls xtream and any other index calls m3u; Back only dismisses the
            // dialog.
            add = button(context, "Add my playlist  +", true) {
                AlertDialog.Builder(context)
                    .setTitle("Connect your playlist")
                    .setItems(arrayOf("Xtream Codes — server, username & password", "M3U playlist URL")) { _, i ->
                        if (i == 0) xtream() else m3u()
                    }.setNegativeButton("Back", null).show()
            }
            copy.addView(add, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)))
            copy.addView(button(context, "Explore the player  ▷", false, features),
                LinearLayout.LayoutParams(MATCH_PARENT, dp(54)).apply { topMargin = dp(10) })
            copy.addView(label(context, "Xtream Codes or M3U\n\nPlayer only. Bring your own content.", 11f, Color.rgb(161, 179, 201)).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(18) })
            addView(copy, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        addView(root, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Give initial remote focus to the add-playlist button.
        add.post { add.requestFocus() }
    }

    /**
     * Scales by screen density and truncates toward zero; for example, 13 dp at density 1.5 gives
     * 19.5, which becomes 19 px.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    private fun label(context: Context, text: String, size: Float, color: Int = Color.WHITE, bold: Boolean = false) =
        TextView(context).apply { this.text = text; textSize = size; setTextColor(color); if (bold) setTypeface(null, Typeface.BOLD) }

    /**
     * Focusable both normally and in touch mode, so it can take remote focus; primary buttons get
     * a blue gradient, while others pass the same colour twice for a flat fill.
     */
    private fun button(context: Context, text: String, primary: Boolean, onClick: () -> Unit) =
        label(context, text, 16f, Color.WHITE, true).apply {
            isFocusable = true; isFocusableInTouchMode = true; gravity = Gravity.CENTER
            setPadding(dp(18), dp(12), dp(18), dp(12)); setOnClickListener { onClick() }
            // Focus is shown by a thicker, brighter stroke.
            fun shape(focused: Boolean) = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                if (primary) intArrayOf(Color.rgb(56, 155, 221), Color.rgb(72, 96, 229)) else intArrayOf(Color.rgb(23, 33, 50), Color.rgb(23, 33, 50))).apply {
                // Focused buttons get a 3 dp light-blue stroke and unfocused ones a 1 dp grey
                // stroke; corners are 13 dp.
                cornerRadius = dp(13).toFloat(); setStroke(dp(if (focused) 3 else 1), if (focused) Color.rgb(156, 230, 255) else Color.rgb(42, 55, 74))
            }
            background = shape(false)
            // A fresh drawable is built on every focus change instead of mutating the current one.
            setOnFocusChangeListener { _, focused -> background = shape(focused) }
        }
}
