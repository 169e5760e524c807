/*
 * Plots dated values as a line chart with a dashed value grid and date labels, and lets a press or
 * drag select the day nearest the finger. show() replaces the data, clears the selection, picks
 * the long-span date style and sets the spoken description. onDraw works out the plot area and
 * stores its left and right edges, which onTouchEvent later uses to map a finger's x back to a
 * day. A touch updates picked and the description, and the next draw adds a guide line, a ring
 * marker and a value box for that day.
 */
package com.dorlarex.calculator

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Ui
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Draws a line chart of dated rates; touching it picks the nearest day and
 *  shows that day's value in a read-out box. */
class RateChart(ctx: Context) : View(ctx) {
    /**
     * The first and last entries are taken as the earliest and latest days, so the list is
     * expected in date order.
     */
    var points: List<Pair<LocalDate, Double>> = emptyList()
        private set
    var message: String = ""
        private set
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Ui.REGULAR }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pickFormat = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.getDefault())
    private val box = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Index into points, or -1 for no selection; show() resets it, and onDraw's getOrNull draws
     * nothing for -1.
     */
    var picked: Int = -1
        private set
    /**
     * Written only by onDraw; both stay 0 until the first draw, so onTouchEvent ignores touches
     * before then.
     */
    private var plotLeft = 0f
    private var plotRight = 0f
    private var longSpan = false

    fun show(p: List<Pair<LocalDate, Double>>, msg: String = "") {
        points = p; message = msg; picked = -1
        // More than 300 days first to last counts as long, e.g. 1 Jan to 31 Dec of one year (364
        // days).
        longSpan = p.size > 1 &&
            p.last().first.toEpochDay() - p.first().first.toEpochDay() > 300
        // Spoken equivalent of the drawing.
        contentDescription = msg.ifEmpty {
            if (p.size > 1) "Chart from ${p.first().first} to ${p.last().first}, ${label(p.minOf { x -> x.second })} to ${label(p.maxOf { x -> x.second })}" else ""
        }
        invalidate()
    }

    /**
     * Fewer decimals for bigger values: 1234.5 gives "1234.5", 5.5 gives "5.500", 0.25 gives
     * "0.2500"; negative values fail every test and get 4.
     */
    private fun label(v: Double): String {
        val d = when {
            v >= 100 -> 1
            v >= 10 -> 2
            v >= 1 -> 3
            else -> 4
        }
        return "%.${d}f".format(Locale.getDefault(), v)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning false with no chart, a message, or no layout yet leaves the event to other
        // handlers.
        if (points.size < 2 || message.isNotEmpty() || plotRight <= plotLeft) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keep the parent from intercepting the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                val t0 = points.first().first.toEpochDay()
                val span = points.last().first.toEpochDay() - t0
                // Example: plotLeft 20, plotRight 300, touch at 160 gives frac 0.5; with a 60-day
                // span the target is t0 + 30, and the closest day wins, ties going to the earlier
                // index.
                val frac = ((e.x - plotLeft) / (plotRight - plotLeft)).coerceIn(0f, 1f)
                val target = t0 + frac * span
                val idx = points.indices.minByOrNull {
                    kotlin.math.abs(points[it].first.toEpochDay() - target)
                } ?: -1
                if (idx != picked) {
                    picked = idx
                    contentDescription = "${label(points[idx].second)} on ${pickFormat.format(points[idx].first)}"
                    invalidate()
                }
            }
        }
        // Every action, up included, is consumed; lifting the finger keeps the last pick.
        return true
    }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        // Scaled density makes the text follow the user's font size setting.
        text.textSize = 14f * resources.displayMetrics.scaledDensity
        text.color = Palette.INK
        if (message.isNotEmpty() || points.size < 2) {
            text.textAlign = Paint.Align.CENTER
            c.drawText(
                message.ifEmpty { "Not enough days for a chart yet" },
                width / 2f, height / 2f, text
            )
            return
        }
        // The right side leaves room for the value labels.
        val l = 20f * d
        val r = width - 76f * d
        val t = 52f * d              // top: room for the selected point's callout box
        val b = height - 30f * d     // bottom: room for date labels
        plotLeft = l; plotRight = r
        // A view too small for the margins draws nothing more, and an empty width also blocks
        // touches.
        if (r <= l || b <= t) return
        val vMin = points.minOf { it.second }
        val vMax = points.maxOf { it.second }
        // A floor keeps a near-flat series from drawing a needle-line.
        val pad = maxOf((vMax - vMin) * 0.08, vMax * 0.0005)
        val lo = vMin - pad
        val hi = vMax + pad
        val t0 = points.first().first.toEpochDay().toDouble()
        val t1 = points.last().first.toEpochDay().toDouble()
        // The 1-day floor avoids dividing by zero when the first and last dates match.
        fun x(day: LocalDate) = (l + (day.toEpochDay() - t0) / (t1 - t0).coerceAtLeast(1.0) * (r - l)).toFloat()
        // Screen y grows downward, so lo maps to the bottom b and hi to the top t.
        fun y(v: Double) = (b - ((v - lo) / (hi - lo)) * (b - t)).toFloat()
        // Grid: three horizontal guides, labelled on the right.
        grid.color = Palette.INK
        grid.strokeWidth = 1f * d
        grid.pathEffect = DashPathEffect(floatArrayOf(2f * d, 5f * d), 0f)
        text.textAlign = Paint.Align.LEFT
        listOf(vMin, (vMin + vMax) / 2, vMax).forEach { v ->
            val gy = y(v)
            c.drawLine(l, gy, r, gy, grid)
            c.drawText(label(v), r + 10f * d, gy + text.textSize * 0.35f, text)
        }
        // The line itself.
        line.color = Palette.INK
        line.strokeWidth = 2f * d
        val path = Path()
        points.forEachIndexed { i, (day, v) ->
            if (i == 0) path.moveTo(x(day), y(v)) else path.lineTo(x(day), y(v))
        }
        c.drawPath(path, line)
        // The latest point gets the mark.
        dot.color = Palette.INK
        val last = points.last()
        c.drawCircle(x(last.first), y(last.second), 4.5f * d, dot)
        // Date endpoints + one midpoint so the axis is legible without crowding.
        val fmt = DateTimeFormatter.ofPattern(if (longSpan) "MMM yyyy" else "d MMM", Locale.getDefault())
        // The middle label sits at that point's real x, not at the centre of the axis.
        val mid = points[points.size / 2].first
        text.textAlign = Paint.Align.LEFT
        c.drawText(fmt.format(points.first().first), l, height - 8f * d, text)
        text.textAlign = Paint.Align.CENTER
        c.drawText(fmt.format(mid), x(mid), height - 8f * d, text)
        text.textAlign = Paint.Align.RIGHT
        c.drawText(fmt.format(last.first), r, height - 8f * d, text)

        // Selected point: a guide, a hollow marker, and a read-out of the value and its day.
        val pk = points.getOrNull(picked) ?: return
        val px = x(pk.first)
        val py = y(pk.second)
        grid.strokeWidth = 1.5f * d
        grid.pathEffect = DashPathEffect(floatArrayOf(3f * d, 4f * d), 0f)
        c.drawLine(px, t - 6f * d, px, b, grid)
        dot.color = Palette.PAPER
        // Filling with paper, then stroking in ink, gives a ring that hides the line beneath it.
        c.drawCircle(px, py, 7f * d, dot)
        line.strokeWidth = 2.5f * d
        c.drawCircle(px, py, 7f * d, line)
        val big = label(pk.second)
        // Short spans drop the year.
        val day = pickFormat.format(pk.first).let { if (longSpan) it else it.substringBeforeLast(' ') }
        val dayText = "  $day"
        // A copy, so the shared text paint keeps its size and typeface for the next draw.
        val bigP = Paint(text).apply {
            textSize = 20f * resources.displayMetrics.scaledDensity
            typeface = Ui.BOLD
            textAlign = Paint.Align.LEFT
        }
        val smallP = Paint(text).apply {
            textSize = 17f * resources.displayMetrics.scaledDensity
            textAlign = Paint.Align.LEFT
        }
        // 28dp is the 14dp inner padding on each side.
        val wTot = bigP.measureText(big) + smallP.measureText(dayText) + 28f * d
        val hTot = 40f * d
        // Centred over the point, then shifted to stay within the view's width; a box wider
        // than the view starts at its left edge.
        val bx = (px - wTot / 2).coerceAtMost(width - wTot).coerceAtLeast(0f)
        val by = 4f * d
        // The read-out: a paper box outlined in ink.
        box.style = Paint.Style.FILL
        box.color = Palette.PAPER
        c.drawRoundRect(bx, by, bx + wTot, by + hTot, 10f * d, 10f * d, box)
        box.style = Paint.Style.STROKE
        box.strokeWidth = 1.5f * d
        box.color = Palette.INK
        c.drawRoundRect(bx, by, bx + wTot, by + hTot, 10f * d, 10f * d, box)
        // ascent is negative, so this baseline centres the bold value vertically in the box.
        val base = by + hTot / 2 - (bigP.descent() + bigP.ascent()) / 2
        val lx = bx + 14f * d
        c.drawText(big, lx, base, bigP)
        // The date starts where the value's measured width ends.
        c.drawText(dayText, lx + bigP.measureText(big), base, smallP)
    }
}
