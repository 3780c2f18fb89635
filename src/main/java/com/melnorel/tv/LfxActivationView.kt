/*
 * Builds a form page in code on the settings backdrop: a title, a status line, a single-line code
 * field and an Activate/Back row. Pressing Activate trims the entered code, disables the Activate
 * button and hands the code, together with this view, to the activate callback. The caller is
 * expected to answer later through activated or failed; each of these writes the status line and
 * enables the button again. Until one of them is called, the disabled button takes no further
 * clicks, so only one check is pending at a time.
 */
package com.melnorel.tv

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** Entry of a Premium activation code; activate is called with the code, then activated or failed. */
class LfxActivationView(
    context: Context,
    private val activate: (String, LfxActivationView) -> Unit,
    back: () -> Unit,
) : FrameLayout(context) {
    private val code = EditText(context)
    private val status = TextView(context)
    private val button = TextView(context)

    /**
     * Converts dp to pixels, rounded to the nearest pixel: at density 2.0, dp(44) is 44 * 2 + 0.5
     * = 88.5, which truncates to 88.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + .5f).toInt()

    init {
        background = LfxSettingsVisuals.backdrop()
        val page = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(40), dp(28), dp(40), dp(28)) }
        // -2 is WRAP_CONTENT, so the page is 560dp wide and only as tall as its children.
        addView(page, LayoutParams(dp(560), -2))
        page.addView(TextView(context).apply { text = "Activate Premium"; textSize = 26f; setTextColor(Color.WHITE) }, LinearLayout.LayoutParams(-1, dp(44)))
        status.text = "Enter the activation code from your purchase."
        status.textSize = 13f
        status.setTextColor(Color.rgb(172, 185, 208))
        page.addView(status, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        code.hint = "LFX-XXXX-XXXX-XXXX-XXXX"
        code.isSingleLine = true
        // The capital-characters flag only asks the keyboard for upper case; it does not convert
        // text that is typed in lower case.
        code.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        code.setTextColor(Color.WHITE)
        code.setHintTextColor(Color.GRAY)
        page.addView(code, LinearLayout.LayoutParams(-1, dp(46)))
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Turns a TextView into a focusable button. The card background is rebuilt on every focus
        // change so that the focused state is drawn, and a click runs the given action.
        fun action(view: TextView, label: String, click: () -> Unit) = view.apply {
            text = label; textSize = 15f; gravity = android.view.Gravity.CENTER; setTextColor(Color.WHITE)
            // Focusable in touch mode as well, so D-pad and touch focus both reach these text
            // views.
            isFocusable = true; isFocusableInTouchMode = true
            background = LfxSettingsVisuals.card(LfxSettingsVisuals.plum, false, resources.displayMetrics.density, false)
            setOnFocusChangeListener { v, focused -> v.background = LfxSettingsVisuals.card(LfxSettingsVisuals.plum, focused, resources.displayMetrics.density, false) }
            setOnClickListener { click() }
        }
        // Both buttons have width 0 and weight 1, so they split the row evenly.
        row.addView(action(button, "Activate") { submit() }, LinearLayout.LayoutParams(0, dp(44), 1f).apply { rightMargin = dp(10) })
        row.addView(action(TextView(context), "Back", back), LinearLayout.LayoutParams(0, dp(44), 1f))
        page.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
    }

    private fun submit() {
        val value = code.text.toString().trim()
        // A blank code stops here: activate is not called and the button stays enabled.
        if (value.isEmpty()) { status.text = "Enter an activation code."; return }
        // Disabled before the callback runs, so a quick second press cannot submit the same code
        // twice.
        button.isEnabled = false
        status.text = "Checking the code…"
        activate(value, this)
    }

    /**
     * Called by the owner of the activate callback once the code is accepted.
     */
    fun activated() {
        status.text = "Premium is active on this device."
        button.isEnabled = true
    }

    /**
     * The message replaces the status line as given, then the button is enabled for another try.
     */
    fun failed(message: String) {
        status.text = message
        button.isEnabled = true
    }
}
