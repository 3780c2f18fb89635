/*
 * Draws a small line icon chosen by checking case-insensitive substrings of `kind` in a fixed
 * order, and the first match wins, so "playlists" gets the play shape. Anything unmatched gets a
 * circle with a bar and a dot. Shapes are drawn in a 32-unit square that onDraw centres and scales
 * to the view's shorter side, in the given tint.
 */
package com.melnorel.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

class LfxSettingsIcon(
    context: Context,
    private val kind: String,
    private val tint: Int = Color.WHITE,
) : View(context) {
    /**
     * One Paint is reused for every draw, so its style must be reset each time.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1.6f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width, height).toFloat()
        // Skips drawing before layout, when the view still has zero size.
        if (size <= 0f) return
        val save = canvas.save()
        // Centres the square: a 100 by 60 view gets size 60 and shifts right by 20.
        canvas.translate((width - size) / 2f, (height - size) / 2f)
        // Maps the 32-unit design grid to pixels; a 64 px square gives a scale of 2.
        val scale = size / 32f
        canvas.scale(scale, scale)
        paint.color = tint
        // Several branches switch the shared paint to FILL, so stroke is set again on every draw.
        paint.style = Paint.Style.STROKE
        when {
            kind.contains("categor", true) -> listOf(8f, 16f, 24f).forEach {
                canvas.drawCircle(6f, it, 1f, paint); canvas.drawLine(12f, it, 27f, it, paint)
            }
            kind.contains("play", true) -> {
                canvas.drawRoundRect(4f, 5f, 27f, 27f, 4f, 4f, paint)
                canvas.drawPath(Path().apply { moveTo(13f, 11f); lineTo(21f, 16f); lineTo(13f, 21f); close() }, paint)
            }
            kind.contains("appear", true) -> {
                canvas.drawCircle(16f, 16f, 12f, paint)
                paint.style = Paint.Style.FILL
                listOf(10f to 12f, 18f to 8f, 24f to 16f, 14f to 22f).forEach { (x, y) -> canvas.drawCircle(x, y, 2f, paint) }
            }
            kind.contains("parent", true) || kind.contains("pin", true) -> {
                canvas.drawPath(Path().apply { moveTo(16f, 3f); lineTo(27f, 8f); lineTo(25f, 21f); lineTo(16f, 29f); lineTo(7f, 21f); lineTo(5f, 8f); close() }, paint)
                canvas.drawPath(Path().apply { moveTo(11f, 16f); lineTo(15f, 20f); lineTo(22f, 12f) }, paint)
            }
            kind.contains("record", true) -> {
                canvas.drawRoundRect(4f, 6f, 28f, 26f, 5f, 5f, paint)
                paint.style = Paint.Style.FILL; canvas.drawCircle(16f, 16f, 5f, paint)
            }
            kind.contains("premium", true) -> canvas.drawPath(Path().apply { moveTo(16f, 3f); lineTo(20f, 12f); lineTo(29f, 16f); lineTo(20f, 20f); lineTo(16f, 29f); lineTo(12f, 20f); lineTo(3f, 16f); lineTo(12f, 12f); close() }, paint)
            kind.contains("refresh", true) || kind.contains("update", true) -> {
                canvas.drawArc(5f, 5f, 27f, 27f, 40f, 285f, false, paint)
                canvas.drawPath(Path().apply { moveTo(19f, 4f); lineTo(26f, 5f); lineTo(25f, 12f) }, paint)
            }
            kind.contains("connection", true) -> {
                canvas.drawArc(3f, 7f, 29f, 29f, 215f, 110f, false, paint)
                canvas.drawArc(8f, 13f, 24f, 29f, 215f, 110f, false, paint)
                paint.style = Paint.Style.FILL; canvas.drawCircle(16f, 25f, 2f, paint)
            }
            kind.contains("expiry", true) || kind.contains("remind", true) -> {
                canvas.drawCircle(16f, 16f, 12f, paint)
                canvas.drawLine(16f, 8f, 16f, 16f, paint); canvas.drawLine(16f, 16f, 22f, 19f, paint)
            }
            else -> {
                canvas.drawCircle(16f, 16f, 12f, paint); canvas.drawLine(16f, 14f, 16f, 23f, paint)
                paint.style = Paint.Style.FILL; canvas.drawCircle(16f, 9f, 1.2f, paint)
            }
        }
        // Undoes the translate and scale so later drawing on this canvas is unaffected.
        canvas.restoreToCount(save)
    }
}
