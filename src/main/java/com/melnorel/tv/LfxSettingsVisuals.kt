/*
 * Supplies the colours and drawables for the settings panel: six two-colour palettes, a keyword
 * lookup that picks one from a title, a full-screen backdrop and a rounded card. Both drawables
 * build their gradients inside draw from the current bounds, so they rescale with the view. The
 * card's look depends on focus and on the rich flag, and callers change it by installing a new
 * drawable when focus changes.
 */
package com.melnorel.tv

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

object LfxSettingsVisuals {
    /**
     * Gradient endpoints as colour ints: start is drawn at the top-left and end at the
     * bottom-right.
     */
    data class Palette(val start: Int, val end: Int)
    private fun colour(value: String) = Color.parseColor(value)
    val violet = Palette(colour("#5335B9"), colour("#9A4BC5"))
    val teal = Palette(colour("#086F80"), colour("#19A78D"))
    val rose = Palette(colour("#9A346F"), colour("#D85292"))
    val blue = Palette(colour("#243D8B"), colour("#3B81B5"))
    val amber = Palette(colour("#8F4A2D"), colour("#C8843F"))
    val plum = Palette(colour("#542784"), colour("#9E4FA5"))
    /**
     * Checks substrings of the lowercased id in order, and the first match wins: "Offline
     * categories" contains "off", so it gets rose rather than teal. Anything unmatched falls back
     * to violet.
     */
    fun palette(id: String): Palette { val key = id.lowercase(); return when {
        "remove" in key || "off" in key -> rose; "categor" in key || "refresh" in key || "update" in key -> teal
        "appear" in key || "colour" in key -> rose; "parent" in key || "pin" in key || "connection" in key -> blue
        "record" in key || "remind" in key || "expiry" in key -> amber; "premium" in key -> plum; else -> violet } }
    /**
     * Paints three layers with one reused paint: a diagonal base gradient, then a translucent
     * radial glow near the top-right and another near the bottom-left, each fading to transparent.
     */
    fun backdrop() = object : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun draw(canvas: Canvas) { val w = bounds.width().toFloat(); val h = bounds.height().toFloat()
            paint.shader = LinearGradient(0f, 0f, w, h, intArrayOf(colour("#0A1023"), colour("#12172E"), colour("#100D22")), null, Shader.TileMode.CLAMP)
            canvas.drawRect(bounds, paint)
            paint.shader = RadialGradient(w * .86f, h * .08f, w * .55f, intArrayOf(0x494e35a4, 0), null, Shader.TileMode.CLAMP)
            canvas.drawRect(bounds, paint)
            paint.shader = RadialGradient(w * .12f, h * .90f, w * .48f, intArrayOf(0x2424aaaf, 0), null, Shader.TileMode.CLAMP)
            canvas.drawRect(bounds, paint); paint.shader = null }
        // Calls to the drawable's setAlpha or setColorFilter have no effect on what it draws.
        override fun setAlpha(alpha: Int) = Unit; override fun setColorFilter(colorFilter: ColorFilter?) = Unit
        @Deprecated("Required by Android Drawable")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
    /**
     * rich or focused cards use the palette unchanged; otherwise both gradient ends are blended
     * 65% towards fixed colours, so unfocused action cards look dimmer.
     */
    fun card(palette: Palette, focused: Boolean, density: Float, rich: Boolean = true) = object : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The rectangle is inset by one dp on each side, which keeps the border drawn last inside
        // the bounds; the corner radius is 18 dp.
        override fun draw(canvas: Canvas) { val r = RectF(bounds.left + density, bounds.top + density, bounds.right - density, bounds.bottom - density); val radius = 18f
            // With fraction .65, each channel becomes first × .35 + second × .65; for example, a
            // red of 36 blended with 17 gives 12.6 + 11.05 = 23.65, truncated to 23.
            val start = if (rich || focused) palette.start else blend(palette.start, 0xff111b32.toInt(), .65f)
            val end = if (rich || focused) palette.end else blend(palette.end, 0xff111629.toInt(), .65f)
            paint.style = Paint.Style.FILL; paint.shader = LinearGradient(r.left, r.top, r.right, r.bottom, start, end, Shader.TileMode.CLAMP)
            canvas.drawRoundRect(r, radius * density, radius * density, paint)
            // A second vertical gradient, transparent at the top and translucent at the bottom,
            // darkens the lower part of the card.
            paint.shader = LinearGradient(0f, r.top, 0f, r.bottom, 0x00000000, 0x73040a1b, Shader.TileMode.CLAMP)
            canvas.drawRoundRect(r, radius * density, radius * density, paint)
            // The clip keeps the two decorative circles, which extend past the top-right corner,
            // inside the rounded shape; restoreToCount removes it before the border is drawn.
            val save = canvas.save(); val clip = Path().apply { addRoundRect(r, radius * density, radius * density, Path.Direction.CW) }; canvas.clipPath(clip); paint.shader = null
            paint.color = 0x13ffffff; canvas.drawCircle(r.right - 8 * density, r.top + 8 * density, 72 * density, paint)
            paint.color = 0x0bffffff; canvas.drawCircle(r.right - 28 * density, r.top - 14 * density, 112 * density, paint); canvas.restoreToCount(save); paint.shader = null
            // Focused cards get a 2 dp opaque white border and others a thin translucent one. The
            // style is reset to FILL afterwards because the same paint is reused on the next draw.
            paint.style = Paint.Style.STROKE; paint.strokeWidth = (if (focused) 2f else .65f) * density; paint.color = if (focused) Color.WHITE else 0x36ffffff
            canvas.drawRoundRect(r, radius * density, radius * density, paint); paint.style = Paint.Style.FILL }
        override fun setAlpha(alpha: Int) = Unit; override fun setColorFilter(colorFilter: ColorFilter?) = Unit
        @Deprecated("Required by Android Drawable")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
    /**
     * Mixes each channel linearly: fraction 0 returns first and 1 returns second. The result is
     * fully opaque because alpha is dropped.
     */
    private fun blend(first: Int, second: Int, fraction: Float) =
        Color.rgb((Color.red(first) * (1 - fraction) + Color.red(second) * fraction).toInt(),
            (Color.green(first) * (1 - fraction) + Color.green(second) * fraction).toInt(),
            (Color.blue(first) * (1 - fraction) + Color.blue(second) * fraction).toInt())
}
