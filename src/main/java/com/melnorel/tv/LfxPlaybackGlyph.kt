/*
 * Draws a white line-art icon whose shape is chosen by matching words inside a label. Every shape
 * is laid out on a 32 by 32 grid that draw maps onto the current bounds. All strokes and text
 * share one Paint, so setAlpha and setColorFilter affect every shape.
 */
package com.melnorel.tv

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin

class LfxPlaybackGlyph(label: String) : Drawable() {
    /**
     * The label is lowercased once here, so every later match ignores case; "CC" and "cc" both
     * reach the caption branch.
     */
    private val name = label.lowercase()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // Width is in grid units, so it scales with bounds: at 64-pixel bounds it becomes 3.6
        // pixels.
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Maps the 32-unit grid onto the bounds. For example, 48-pixel bounds give a scale of 1.5,
        // so grid x 16 lands 24 pixels from the left edge. Bounds that are not square stretch the
        // icon.
        canvas.scale(bounds.width() / 32f, bounds.height() / 32f)
        // The first matching branch wins, so order matters. "picture-in-picture" is tested before
        // the looser "picture" branch. A label such as "playback" takes the back-arrow branch,
        // because "back" is checked before "play".
        when {
            name.contains("pause") -> { rect(canvas, 8f, 6f, 12f, 26f); rect(canvas, 20f, 6f, 24f, 26f) }
            name.contains("picture-in-picture") -> { rect(canvas, 3f, 6f, 29f, 26f); rect(canvas, 16f, 16f, 26f, 23f) }
            name.contains("resolution") || name.contains("video info") || name.contains("×") -> { rect(canvas, 3f, 7f, 25f, 25f); val p = Path(); p.moveTo(25f, 12f); p.lineTo(30f, 9f); p.lineTo(30f, 23f); p.lineTo(25f, 20f); canvas.drawPath(p, paint) }
            // Ten points alternate between radius 13 and 5.8 every 36 degrees, starting at the
            // top, so i = 0 lands at (16, 3).
            name.contains("favorite") || name.contains("favourite") -> { val p = Path(); repeat(10) { i -> val angle = -Math.PI / 2 + i * Math.PI / 5; val radius = if (i % 2 == 0) 13.0 else 5.8; val x = (16 + cos(angle) * radius).toFloat(); val y = (16 + sin(angle) * radius).toFloat(); if (i == 0) p.moveTo(x, y) else p.lineTo(x, y) }; p.close(); canvas.drawPath(p, paint) }
            name.contains("split") -> { rect(canvas, 3f, 7f, 29f, 25f); line(canvas, 16f, 8f, 16f, 24f) }
            name.contains("next") -> { triangle(canvas, 6f); line(canvas, 24f, 7f, 24f, 25f) }
            name.contains("sleep") || name.contains("minute") -> { canvas.drawCircle(16f, 17f, 11f, paint); line(canvas, 16f, 10f, 16f, 17f); line(canvas, 16f, 17f, 21f, 20f); line(canvas, 7f, 3f, 3f, 7f); line(canvas, 25f, 3f, 29f, 7f) }
            // A minus or hyphen starts the 250-degree arc at 40 degrees instead of 140. The paint
            // is switched to FILL for the text and back to STROKE afterwards, but the text size
            // and alignment stay changed.
            name.contains("15") -> { canvas.drawArc(RectF(4f, 4f, 28f, 28f), if (name.contains("−") || name.contains("-")) 40f else 140f, 250f, false, paint); paint.style = Paint.Style.FILL; paint.textSize = 11f; paint.textAlign = Paint.Align.CENTER; canvas.drawText("15", 16f, 20f, paint); paint.style = Paint.Style.STROKE }
            name.contains("audio") -> { val p = Path(); p.moveTo(3f, 12f); p.lineTo(9f, 12f); p.lineTo(16f, 6f); p.lineTo(16f, 26f); p.lineTo(9f, 20f); p.lineTo(3f, 20f); p.close(); canvas.drawPath(p, paint); canvas.drawArc(RectF(11f, 7f, 29f, 25f), -60f, 120f, false, paint) }
            // The bold typeface set here is left on the shared paint, so any later "15" text also
            // draws bold.
            name.contains("caption") || name.startsWith("cc") -> { rect(canvas, 3f, 7f, 29f, 25f); paint.style = Paint.Style.FILL; paint.textSize = 12f; paint.typeface = Typeface.DEFAULT_BOLD; paint.textAlign = Paint.Align.CENTER; canvas.drawText("CC", 16f, 21f, paint); paint.style = Paint.Style.STROKE }
            name.contains("picture") || name.contains("normal") || name.contains("zoom") -> { line(canvas, 4f, 13f, 4f, 7f); line(canvas, 4f, 7f, 12f, 7f); line(canvas, 20f, 7f, 28f, 7f); line(canvas, 28f, 7f, 28f, 13f); line(canvas, 4f, 19f, 4f, 25f); line(canvas, 4f, 25f, 12f, 25f); line(canvas, 20f, 25f, 28f, 25f); line(canvas, 28f, 25f, 28f, 19f) }
            name.contains("record") -> { canvas.drawCircle(16f, 16f, 11f, paint); canvas.drawCircle(16f, 16f, 4f, paint) }
            name.contains("back") || name.contains("controls") -> { line(canvas, 25f, 16f, 7f, 16f); line(canvas, 7f, 16f, 14f, 9f); line(canvas, 7f, 16f, 14f, 23f) }
            // The apex lands at grid x 21, ten units right of the base at x 11.
            name.contains("play") || name.contains("resume") || name.contains("start") -> triangle(canvas, 11f)
            else -> { canvas.drawCircle(16f, 16f, 10f, paint); line(canvas, 16f, 10f, 16f, 17f); canvas.drawCircle(16f, 22f, .5f, paint) }
        }
        // Undoes the translate and scale so the caller's canvas is returned unchanged.
        canvas.restoreToCount(save)
    }

    private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) = canvas.drawLine(x1, y1, x2, y2, paint)
    private fun rect(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float) = canvas.drawRoundRect(RectF(left, top, right, bottom), 2f, 2f, paint)
    /**
     * The flag flips the apex to the left of x; the base always runs from y 7 to y 25.
     */
    private fun triangle(canvas: Canvas, x: Float, left: Boolean = false) { val dir = if (left) -10f else 10f; val p = Path(); p.moveTo(x, 7f); p.lineTo(x + dir, 16f); p.lineTo(x, 25f); p.close(); canvas.drawPath(p, paint) }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * Strokes cover only part of the bounds, so the result is reported as translucent.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
