/*
 * Builds a full-screen numeric PIN prompt driven by an on-screen keypad and hardware number keys,
 * for remote or touch use. In create mode the first entry must be 4–8 digits, then `confirming`
 * switches editing to a second field that must match. When the entry is accepted, `verify`
 * decides: its non-null result is shown as the error and the edited field is cleared, and
 * `onSuccess` runs only when it returns null. Both text fields are unfocusable, so focus always
 * sits on keypad or action buttons, and `active` routes every edit to the current field.
 */
package com.melnorel.tv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * `verify` returns null to accept the PIN or a message to show in the status line.
 */
class LfxPinPrompt(
    context: Context,
    private val creating: Boolean,
    private val verify: (String) -> String?,
    private val onSuccess: () -> Unit,
    private val onCancel: () -> Unit
) : FrameLayout(context) {
    /**
     * Set to true after a valid first entry in create mode and never reset, so after a mismatch
     * only the confirmation is retyped.
     */
    private var confirming = false
    private val input = EditText(context)
    private val confirm = EditText(context)
    private val status = TextView(context)
    private val accept = TextView(context)
    /**
     * Keypad buttons in grid order: index 9 is "Clear", 10 is "0", 11 is "⌫"; D-pad handling
     * indexes this list, so it must match the grid layout.
     */
    private val keys = ArrayList<TextView>()
    private val blue = Color.rgb(113, 205, 255)
    private val surface = Color.rgb(23, 36, 53)

    init {
        tag = "lfx-pin-prompt"
        setBackgroundColor(Color.rgb(7, 12, 22))
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(12), dp(24), dp(12))
        }
        addView(panel, LayoutParams(dp(440), LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        panel.addView(
            TextView(context).apply {
                text = if (creating) "Create parental PIN" else "Parental lock"
                textSize = 24f
                setTextColor(Color.WHITE)
            },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(40))
        )
        status.text = if (creating) "Choose a 4–8 digit PIN." else "Enter your PIN using the number pad."
        status.textSize = 13f
        status.setTextColor(Color.rgb(154, 177, 202))
        panel.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, dp(38)))
        // Both fields are configured, but the confirmation field joins the layout only in create
        // mode.
        listOf(input, confirm).forEachIndexed { index, field ->
            field.tag = if (index == 0) "parental-pin" else "parental-pin-confirm"
            field.isSingleLine = true
            field.hint = if (index == 0) "PIN" else "Confirm PIN"
            field.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            field.transformationMethod = PasswordTransformationMethod.getInstance()
            // With the soft keyboard suppressed and the field unfocusable, text changes only
            // through `append`, `erase` and "Clear".
            field.showSoftInputOnFocus = false
            field.isFocusable = false
            field.isCursorVisible = false
            field.filters = arrayOf(InputFilter.LengthFilter(8))
            field.setPadding(dp(14), 0, dp(14), 0)
            field.setTextColor(Color.WHITE)
            field.setHintTextColor(Color.GRAY)
            if (index == 0 || creating) panel.addView(field, LinearLayout.LayoutParams(MATCH_PARENT, dp(38)).apply { bottomMargin = dp(6) })
        }
        updateFields()
        panel.addView(
            GridLayout(context).apply {
                columnCount = 3
                rowCount = 4
                listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "Clear", "0", "⌫").forEachIndexed { index, value ->
                    button(value).apply {
                        tag = "parental-key-$value"
                        // "Clear" empties only the field currently being edited.
                        setOnClickListener { if (value == "Clear") active.setText("") else if (value == "⌫") erase() else append(value) }
                        setOnKeyListener { _, key, event ->
                            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                            when (key) {
                                // `index % 3` is the column; at the grid edge the key is still
                                // consumed, so focus cannot leave the grid sideways.
                                KeyEvent.KEYCODE_DPAD_LEFT -> { if (index % 3 > 0) keys[index - 1].requestFocus(); true }
                                KeyEvent.KEYCODE_DPAD_RIGHT -> { if (index % 3 < 2) keys[index + 1].requestFocus(); true }
                                // Moving up from the top row stays put: index 1 gives max(-2, 1) =
                                // 1.
                                KeyEvent.KEYCODE_DPAD_UP -> { keys[(index - 3).coerceAtLeast(index % 3)].requestFocus(); true }
                                // Moving down from the bottom row goes to the accept button: index
                                // 10 + 3 = 13 is past the 12 keys.
                                KeyEvent.KEYCODE_DPAD_DOWN -> { (if (index + 3 < keys.size) keys[index + 3] else accept).requestFocus(); true }
                                else -> false
                            }
                        }
                        keys += this
                        addView(
                            this,
                            GridLayout.LayoutParams(GridLayout.spec(index / 3), GridLayout.spec(index % 3, 1f)).apply {
                                width = 0
                                height = dp(36)
                                setMargins(dp(3), dp(3), dp(3), dp(3))
                            }
                        )
                    }
                }
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
        panel.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                style(accept, if (creating) "Next" else "Continue")
                accept.tag = "parental-pin-submit"
                accept.setOnClickListener { submit() }
                val cancel = button("Cancel").apply {
                    tag = "parental-pin-cancel"
                    setOnClickListener { onCancel() }
                }
                listOf(accept, cancel).forEachIndexed { index, view ->
                    view.setOnKeyListener { _, key, event ->
                        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                        when (key) {
                            KeyEvent.KEYCODE_DPAD_LEFT -> { accept.requestFocus(); true }
                            KeyEvent.KEYCODE_DPAD_RIGHT -> { cancel.requestFocus(); true }
                            // Moving up from either action button lands on the "0" key.
                            KeyEvent.KEYCODE_DPAD_UP -> { keys[10].requestFocus(); true }
                            // Down is consumed so focus stays inside the prompt.
                            KeyEvent.KEYCODE_DPAD_DOWN -> true
                            else -> false
                        }
                    }
                    addView(view, LinearLayout.LayoutParams(0, dp(40), 1f).apply { if (index == 0) rightMargin = dp(8) })
                }
            },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(40)).apply { topMargin = dp(10) }
        )
        // Posted so focus is requested after layout, and skipped if the view was detached before
        // the runnable ran.
        post { if (isAttachedToWindow) keys[0].requestFocus() }
    }

    private val active get() = if (confirming) confirm else input

    /**
     * `take(8)` drops any digit past the eighth.
     */
    private fun append(value: String) { active.setText((active.text.toString() + value).take(8)) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Erasing an empty field leaves it empty.
     */
    private fun erase() { active.setText(active.text.toString().dropLast(1)) }

    private fun updateFields() {
        // The field being edited gets the blue outline.
        input.background = shape(surface, active = !confirming)
        confirm.background = shape(surface, active = confirming)
    }

    private fun submit() {
        val value = input.text.toString()
        if (creating && !confirming) {
            // The whole text must be 4–8 digits: "123" fails and "1234" passes; in verify mode any
            // text, even empty, goes straight to `verify`.
            if (!Regex("[0-9]{4,8}").matches(value)) { status.text = "Use 4–8 digits."; return }
            confirming = true
            status.text = "Enter the same PIN again."
            accept.text = "Save PIN"
            updateFields()
            keys[0].requestFocus()
            return
        }
        // In create mode `verify` is still called once the two entries match.
        val error = if (creating && value != confirm.text.toString()) "The PINs do not match. Try again." else verify(value)
        if (error != null) {
            status.text = error
            // After a mismatch this clears the confirmation field, because `confirming` stays
            // true.
            active.setText("")
            keys[0].requestFocus()
            return
        }
        onSuccess()
    }

    /**
     * Digits, delete and enter are handled here before the focused button sees them, so they work
     * whatever has focus. Both down and up events are consumed but only down acts, so one press
     * adds one character: `KEYCODE_NUMPAD_5` gives 5.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val numberKey = when (event.keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> event.keyCode - KeyEvent.KEYCODE_0
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> event.keyCode - KeyEvent.KEYCODE_NUMPAD_0
            else -> null
        }
        if (numberKey != null) {
            if (event.action == KeyEvent.ACTION_DOWN) append(numberKey.toString())
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_DEL) {
            if (event.action == KeyEvent.ACTION_DOWN) erase()
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // Enter submits whichever button has focus.
            if (event.action == KeyEvent.ACTION_DOWN) submit()
            return true
        }
        // Other keys, including the D-pad, go through normal dispatch to the buttons' key
        // listeners.
        return super.dispatchKeyEvent(event)
    }

    private fun style(view: TextView, label: String) {
        view.text = label
        view.textSize = 16f
        view.gravity = Gravity.CENTER
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.setTextColor(Color.WHITE)
        view.background = shape(surface)
        // Focus swaps the fill to blue and the text to dark, the only visible focus cue.
        view.setOnFocusChangeListener { v, hasFocus ->
            v.background = shape(if (hasFocus) blue else surface)
            (v as TextView).setTextColor(if (hasFocus) Color.rgb(7, 12, 22) else Color.WHITE)
        }
    }

    private fun button(label: String) = TextView(context).apply { style(this, label) }

    /**
     * Converts dp to pixels rounding half up: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Returns a new drawable with 8 dp corners on each call, plus a 1 dp blue stroke when `active`
     * is set.
     */
    private fun shape(color: Int, active: Boolean = false) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(8).toFloat()
        if (active) setStroke(dp(1), blue)
    }
}
