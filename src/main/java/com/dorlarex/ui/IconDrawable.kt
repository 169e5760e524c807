package com.dorlarex.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Drawable

/**
 * Placeholder icon art: one solid shape in [color] at [sizePx] (a triangle for the chevron, a
 * circle for search and refresh, a rounded square for the rest). An icon with a word has it cut
 * out of the shape, so it reads whatever colour [recolor] gives. Solid shapes have no line, so
 * [strokeDp] has nothing to widen.
 */
class IconDrawable(
    private val icon: Icon,
    private val sizePx: Int,
    color: Int,
    @Suppress("UNUSED_PARAMETER") strokeDp: Float = 2f,
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val cut = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        typeface = Ui.BOLD
        textAlign = Paint.Align.CENTER
    }

    fun recolor(c: Int) {
        paint.color = c
        invalidateSelf()
    }

    override fun getIntrinsicWidth() = sizePx
    override fun getIntrinsicHeight() = sizePx

    override fun draw(canvas: Canvas) {
        val s = minOf(sizePx, bounds.width(), bounds.height()).toFloat()
        val l = bounds.exactCenterX() - s / 2
        val t = bounds.exactCenterY() - s / 2
        val layer = canvas.saveLayer(l, t, l + s, t + s, null)
        when (icon) {
            Icon.CHEVRON_DOWN -> canvas.drawPath(Path().apply {
                moveTo(l, t + s * 0.25f); lineTo(l + s, t + s * 0.25f); lineTo(l + s / 2, t + s * 0.8f); close()
            }, paint)
            Icon.SEARCH, Icon.REFRESH -> canvas.drawCircle(l + s / 2, t + s / 2, s / 2, paint)
            else -> canvas.drawRoundRect(l, t, l + s, t + s, s / 5, s / 5, paint)
        }
        icon.word?.let { word ->
            cut.textSize = s * 0.5f
            // Shrunk to fit the shape with a margin on each side.
            cut.textSize = minOf(cut.textSize, cut.textSize * s * 0.84f / cut.measureText(word))
            canvas.drawText(word, l + s / 2, t + s / 2 - (cut.descent() + cut.ascent()) / 2, cut)
        }
        canvas.restoreToCount(layer)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
