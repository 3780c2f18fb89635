/*
 * Builds a D-pad-driven premium plan screen entirely in code: a header, a plan card on the left, a
 * right-hand stage that shows either a screenshot gallery or a grid of included features, a status
 * line and a row of action buttons. The constructor callbacks run only from button clicks, while
 * update() rewrites the texts and enabled state from an LfxPremiumPresentation. Key listeners move
 * focus between the thumbnail row and the button row by hand, using selectedShot and
 * showingFeatures to decide where Up goes. Construction ends by loading the first screenshot and
 * posting focus onto the Back button.
 */
package com.melnorel.tv

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * When no activate callback is given it defaults to signIn, so the "Enter activation code" button
 * then behaves like "Sign in".
 */
class LfxPremiumView(
    context: Context,
    private val buy: () -> Unit,
    private val restore: () -> Unit,
    private val back: () -> Unit,
    private val preview: () -> Unit,
    private val signIn: () -> Unit,
    private val activate: () -> Unit = signIn,
) : FrameLayout(context) {
    private val badge: TextView
    private val planTitle: TextView
    private val price: TextView
    private val deviceLimit: TextView
    private val note: TextView
    private val status: TextView
    /**
     * Holds the action buttons in label order; update() and the key listeners address them by
     * position, and buttons.last() is the All features toggle.
     */
    private val buttons = mutableListOf<TextView>()
    private lateinit var gallery: LinearLayout
    private lateinit var screenshot: ImageView
    private lateinit var shotCaption: TextView
    private lateinit var featureArea: LinearLayout
    /**
     * One thumbnail label per gallery item, in the same order, so an index here is also an index
     * into galleryItems.
     */
    private val shots = mutableListOf<TextView>()
    /**
     * Index of the screenshot on display; showShot compares against it to skip decoding the same
     * image again.
     */
    private var selectedShot = 0
    private var showingFeatures = false
    /**
     * Each entry is a thumbnail title, a caption, and a file name looked up under the premium/
     * assets folder.
     */
    private val galleryItems = listOf(
        Triple("Guide & preview", "Browse your guide while keeping your channel in view.", "premium_guide.png"),
        Triple("Playback controls", "Favourites, captions, audio and more, just one press away.", "premium_playback.png"),
        Triple("Split screen", "Watch two live channels and choose which side you hear.", "premium_split.png"),
    )

    init {
        tag = "premium-plan"
        background = LfxSettingsVisuals.backdrop()
        val page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(20), dp(28), dp(18))
        }
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        page.addView(label("LFX Premium", 28, true), LinearLayout.LayoutParams(MATCH_PARENT, dp(42)))
        page.addView(label("More ways to watch. One lifetime plan.", 12, false, 0xffb2c2d9.toInt()), LinearLayout.LayoutParams(MATCH_PARENT, dp(28)))

        val content = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Zero height with weight 1 lets the content row take whatever vertical space the
        // fixed-height header, status, button and footer rows leave.
        page.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply {
            topMargin = dp(12)
            bottomMargin = dp(12)
        })

        val plan = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(19), dp(24), dp(15))
            background = LfxSettingsVisuals.card(LfxSettingsVisuals.plum, false, resources.displayMetrics.density)
        }
        // The plan card and the stage split the row width 38 to 62 through their weights.
        content.addView(plan, LinearLayout.LayoutParams(0, MATCH_PARENT, 0.38f).apply { rightMargin = dp(18) })

        badge = label("", 10, true).apply {
            letterSpacing = 0.09f
            tag = "premium-access-status"
        }
        plan.addView(badge, LinearLayout.LayoutParams(MATCH_PARENT, dp(26)))
        planTitle = label("Lifetime Premium", 24, true)
        plan.addView(planTitle, LinearLayout.LayoutParams(MATCH_PARENT, dp(43)))
        price = label("", 37, true).apply { tag = "premium-price" }
        plan.addView(price, LinearLayout.LayoutParams(MATCH_PARENT, dp(55)))
        plan.addView(label("One payment · No monthly fee", 12), LinearLayout.LayoutParams(MATCH_PARENT, dp(28)))
        deviceLimit = label("Up to five devices", 19, true)
        plan.addView(deviceLimit, LinearLayout.LayoutParams(MATCH_PARENT, dp(39)))
        note = label("", 11, false, 0xffddcff1.toInt()).apply { maxLines = 4 }
        // Weight 1 lets the note absorb the rest of the card's height below the fixed rows.
        plan.addView(note, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // The gallery and the feature grid are stacked in this frame at full size; toggleFeatures
        // keeps exactly one of them visible.
        val stage = FrameLayout(context)
        content.addView(stage, LinearLayout.LayoutParams(0, MATCH_PARENT, 0.62f))

        gallery = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "premium-gallery"
        }
        stage.addView(gallery, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        screenshot = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = LfxSettingsVisuals.card(LfxSettingsVisuals.blue, false, resources.displayMetrics.density, false)
        }
        gallery.addView(screenshot, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        shotCaption = label("", 11, false, 0xffb7c8de.toInt()).apply { maxLines = 2 }
        gallery.addView(shotCaption, LinearLayout.LayoutParams(MATCH_PARENT, dp(38)))
        val thumbnails = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        gallery.addView(thumbnails, LinearLayout.LayoutParams(MATCH_PARENT, dp(38)))
        galleryItems.forEachIndexed { index, item ->
            val shot = label(item.first, 11, true).apply {
                tag = "feature-action-shot-$index"
                gravity = Gravity.CENTER
                isFocusable = true
                isFocusableInTouchMode = true
                // The semicolon ends the if, so refreshShotButtons runs on focus loss too, which
                // clears the focus highlight from the thumbnail being left.
                setOnFocusChangeListener { _, focused -> if (focused) showShot(index); refreshShotButtons() }
                setOnClickListener { showShot(index) }
                // Only key-down events are handled; key-ups return false and pass on.
                setOnKeyListener { _, key, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (key) {
                        // The index is clamped, so Left on the first thumbnail requests focus on
                        // itself and focus stays put.
                        KeyEvent.KEYCODE_DPAD_LEFT -> shots[(index - 1).coerceAtLeast(0)].requestFocus()
                        KeyEvent.KEYCODE_DPAD_RIGHT -> shots[(index + 1).coerceAtMost(shots.lastIndex)].requestFocus()
                        KeyEvent.KEYCODE_DPAD_UP -> Unit
                        // Down always lands on the last action button, the All features toggle;
                        // the buttons list is filled later in init, before any key can arrive.
                        KeyEvent.KEYCODE_DPAD_DOWN -> buttons.last().requestFocus()
                        else -> return@setOnKeyListener false
                    }
                    true
                }
            }
            shots += shot
            thumbnails.addView(shot, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
                // Only gaps between thumbnails get a margin, so the last one sits flush with the
                // right edge.
                if (index < galleryItems.lastIndex) rightMargin = dp(8)
            })
        }

        featureArea = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            tag = "premium-all-features"
        }
        stage.addView(featureArea, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val included = listOf(
            "Movies & Series" to "Search, watchlist, resume and episode browsing",
            "Multiple playlists" to "Keep your sources together, in your preferred order",
            "Favourites" to "Save, sort and manage one collection across playlists",
            "Live TV preview" to "Watch a channel preview while browsing the guide",
            "Split screen" to "Two live channels, with sound from the selected side",
            "Recordings" to "Record and schedule compatible live streams",
            "Sports Hub" to "Find matches using your provider’s guide",
            "Full Settings" to "Themes, parental PIN, categories and expiry reminders",
            "Playback extras" to "Audio, captions, picture modes, PiP and sleep timer",
        )
        // The nine entries chunk into three rows of three; the first two rows get a bottom gap and
        // the middle row uses the teal card colour.
        included.chunked(3).forEachIndexed { rowIndex, rowItems ->
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            featureArea.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply {
                if (rowIndex < 2) bottomMargin = dp(10)
            })
            rowItems.forEachIndexed { columnIndex, item ->
                val tile = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                    background = LfxSettingsVisuals.card(
                        if (rowIndex == 1) LfxSettingsVisuals.teal else LfxSettingsVisuals.blue,
                        false, resources.displayMetrics.density, false
                    )
                }
                tile.addView(label(item.first, 13, true).apply { maxLines = 1 }, LinearLayout.LayoutParams(MATCH_PARENT, dp(26)))
                tile.addView(label(item.second, 10, false, 0xffb7c8de.toInt()).apply { maxLines = 3 }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                row.addView(tile, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
                    if (columnIndex < 2) rightMargin = dp(10)
                })
            }
        }

        status = label("", 12).apply { tag = "premium-purchase-status"; maxLines = 2 }
        page.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, dp(42)))

        val actions = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        page.addView(actions, LinearLayout.LayoutParams(MATCH_PARENT, dp(42)))
        val labels = listOf(
            "Back", "Get Premium", "Restore purchase",
            "Enter activation code",
            "Sign in", "All features"
        )
        labels.forEachIndexed { index, text ->
            val button = label(text, 12, true).apply {
                tag = "feature-action-$index"
                gravity = Gravity.CENTER
                isFocusable = true
                isFocusableInTouchMode = true
                this.background = surface(false)
                // Swaps the button's card for the focused variant while it holds focus.
                setOnFocusChangeListener { view, focused -> view.background = surface(focused) }
                setOnClickListener {
                    // The trailing actions are addressed from the end of the list.
                    when (index) {
                        0 -> back()
                        1 -> buy()
                        2 -> restore()
                        // With six labels, index 5 toggles the features, 4 signs in and 3
                        // activates.
                        labels.lastIndex -> toggleFeatures()
                        labels.lastIndex - 1 -> signIn()
                        labels.lastIndex - 2 -> activate()
                        else -> preview()
                    }
                }
                setOnKeyListener { _, key, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (key) {
                        KeyEvent.KEYCODE_DPAD_LEFT,
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Buttons disabled by setAvailable are skipped. For example, with
                            // buttons 1 and 2 disabled, Right from Back moves to "Enter activation
                            // code"; the index is clamped, so the ends do not wrap.
                            val available = buttons.filter { it.isEnabled }
                            val next = available.getOrNull(
                                (available.indexOf(this) + if (key == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1)
                                    .coerceIn(0, available.lastIndex)
                            )
                            next?.requestFocus()
                        }
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Up returns to the thumbnail of the displayed screenshot; with the
                            // feature grid shown it is still consumed but moves nothing.
                            if (!showingFeatures) shots[selectedShot].requestFocus()
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> Unit
                        else -> return@setOnKeyListener false
                    }
                    true
                }
            }
            buttons += button
            actions.addView(button, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
                if (index < labels.lastIndex) rightMargin = dp(10)
            })
        }
        page.addView(label("Free includes one playlist and basic Live TV. Channels and provider subscriptions are not included.", 10, false, 0xff8fa3bd.toInt()), LinearLayout.LayoutParams(MATCH_PARENT, dp(30)))
        // The screenshot has no drawable yet, so this decodes the first image even though
        // selectedShot is already 0.
        showShot(0)
        // Posting defers the focus request until the view is in a window; if it has been detached
        // before the runnable runs, nothing is focused.
        post { if (isAttachedToWindow) buttons[0].requestFocus() }
    }

    /**
     * Each when checks its flags in order, so earlier flags win: a value that is both previewFree
     * and active shows "FREE PREVIEW", and unlimited beats deviceActivation for the title and
     * device line.
     */
    fun update(value: LfxPremiumPresentation) {
        badge.text = when {
            value.previewFree -> "FREE PREVIEW"
            value.active -> "PREMIUM ACTIVE"
            value.purchaseKnown -> "ACTIVATION PENDING"
            value.previewUnlocked -> "FEATURE PREVIEW"
            else -> "FREE ACCESS"
        }
        planTitle.text = when {
            value.unlimited -> "Administrator Premium"
            value.deviceActivation -> "Device Premium"
            else -> "Lifetime Premium"
        }
        deviceLimit.text = when {
            value.unlimited -> "Unlimited devices"
            value.deviceActivation -> "This device activated"
            else -> "Up to five devices"
        }
        // The elvis binds inside the else branch: device or unlimited plans show "Active",
        // otherwise the supplied price, or US$25 when it is null.
        price.text = if (value.deviceActivation || value.unlimited) "Active" else value.price ?: "US\$25"
        // Active states are checked first, then preview, and only then the null price that pairs
        // with the US$25 fallback above.
        note.text = when {
            value.active && value.unlimited ->
                "Administrator access is verified. You can use Premium on unlimited devices."
            value.active && value.deviceActivation ->
                "Reseller Premium is verified for this device. This is a single-device activation."
            value.active -> "Premium is verified for your LFX account. The plan includes up to five registered devices."
            value.previewUnlocked ->
                "You’re testing Premium features. No purchase has been made."
            value.price == null ->
                "Planned launch price. Checkout will show your local price when purchases open."
            else ->
                "Activate through your LFX account to use Premium on your registered devices."
        }
        status.text = value.status
        // The buy button's text is chosen separately from its enabled state, so "Premium active"
        // can appear on a button that setAvailable has just dimmed.
        buttons[1].text = when {
            value.active -> "Premium active"
            value.busy -> "Please wait…"
            value.purchaseKnown -> "Purchase found"
            value.canBuy -> "Get Premium"
            else -> "Purchases not open"
        }
        // The label set in init is replaced on every update.
        buttons[2].text = "Refresh Premium"
        // This is the "Sign in" slot, second from the end.
        buttons[buttons.lastIndex - 1].text = if (value.signedIn) "Your account" else "Sign in"
        setAvailable(buttons[1], value.canBuy)
        setAvailable(buttons[2], value.configured && !value.busy)
    }

    /**
     * Focus stays on the toggle button, which is relabelled to show what pressing it again will
     * bring back.
     */
    private fun toggleFeatures() {
        showingFeatures = !showingFeatures
        featureArea.visibility = if (showingFeatures) View.VISIBLE else View.GONE
        gallery.visibility = if (showingFeatures) View.GONE else View.VISIBLE
        buttons.last().text = if (showingFeatures) "Screenshots" else "All features"
    }

    private fun showShot(index: Int) {
        // Decoding happens only when the index changes or nothing has been loaded yet, so repeated
        // focus or clicks on the same thumbnail reuse the bitmap.
        if (index != selectedShot || screenshot.drawable == null) {
            // A sample size of 4 decodes at a quarter of the width and height, one sixteenth of
            // the pixels.
            val sample = BitmapFactory.Options().apply { inSampleSize = 4 }
            // AssetManager.open throws an IOException when the file is not there; use closes the
            // stream after decoding.
            context.assets.open("premium/${galleryItems[index].third}").use { input ->
                screenshot.setImageBitmap(BitmapFactory.decodeStream(input, null, sample))
            }
        }
        selectedShot = index
        screenshot.contentDescription = "LFX ${galleryItems[index].first} screenshot"
        // For index 1 this gives "2 / 3  ·  Favourites, captions, audio and more, just one press
        // away."
        shotCaption.text = "${index + 1} / ${galleryItems.size}  ·  ${galleryItems[index].second}"
        refreshShotButtons()
    }

    private fun refreshShotButtons() {
        // The selected thumbnail is teal and the others blue; each also passes its own focus
        // state, so selection and focus show independently.
        shots.forEachIndexed { index, view ->
            view.background = LfxSettingsVisuals.card(
                if (index == selectedShot) LfxSettingsVisuals.teal else LfxSettingsVisuals.blue,
                view.hasFocus(), resources.displayMetrics.density, false
            )
        }
    }

    /**
     * Focus is read before the button is disabled, because a button that is no longer focusable
     * cannot keep it; if it had focus, focus moves to Back.
     */
    private fun setAvailable(button: TextView, available: Boolean) {
        val focusedWhileAvailable = button.hasFocus()
        button.isEnabled = available
        button.isFocusable = available
        // Dimmed buttons stay visible, and the Left/Right handler skips them.
        button.alpha = if (available) 1f else 0.45f
        if (focusedWhileAvailable && !available) buttons[0].requestFocus()
    }

    private fun surface(focused: Boolean): Drawable {
        return LfxSettingsVisuals.card(LfxSettingsVisuals.plum, focused, resources.displayMetrics.density, false)
    }

    /**
     * TextView's textSize setter takes scaled pixels, so size is in sp; bold keeps the current
     * typeface family.
     */
    private fun label(value: String, size: Int, bold: Boolean = false, colour: Int = Color.WHITE): TextView {
        return TextView(context).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(colour)
            gravity = Gravity.CENTER_VERTICAL
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(28) is 42.5 truncated to 42, and at density
     * 2 it is 56.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
