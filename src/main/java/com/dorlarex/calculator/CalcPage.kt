/*
 * The calculator screen as one page: the constructor builds an expression row, an answer row with
 * a copy button, a note line and a key panel, restores the saved session, then draws. Every key
 * press goes through key(), which cancels any running evaluation, changes the CalcSession, redraws
 * and saves. Equals sends the expression to host.worker with a five-second Budget, and finish()
 * takes the outcome back on host.main. The running and budget fields are set together and cleared
 * together, and the budget's identity decides whether a posted outcome still counts.
 */
package com.dorlarex.calculator

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.calculator.core.Angle
import com.dorlarex.calculator.core.Budget
import com.dorlarex.calculator.core.CalcError
import com.dorlarex.calculator.core.CalcSession
import com.dorlarex.calculator.core.Display
import com.dorlarex.calculator.core.Evaluator
import com.dorlarex.calculator.core.Num
import com.dorlarex.calculator.core.NumberInput
import com.dorlarex.ui.ActionRow
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Icon
import com.dorlarex.ui.IconDrawable
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Ui
import java.util.concurrent.Future
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The calculator page: owns the session and its saved state, the answer line
 * and the key grids. The header's Functions switch toggles the scientific keys;
 * the angle unit shows only with those keys or a trig function in the entry.
 */
class CalcPage(host: CalculatorActivity) : CalculatorActivity.Page(host) {

    override val title = "Calculator"
    private val ctx = host
    override val view: View
    /**
     * Serialized by save() and restored in init under the preference key "session".
     */
    private val session = CalcSession()
    private val prefs = ctx.getSharedPreferences("tape", Context.MODE_PRIVATE)
    private val exprLine: TextView
    private val resultLine: TextView
    private val copy: ImageView
    private val noteLine: TextView
    private val keys: FrameLayout
    /**
     * Full key-panel height in pixels; the deck's onMeasure shrinks the panel from this, to no
     * less than half.
     */
    private val keysFull: Int
    /**
     * True shows the scientific grid; the header switch and the "123" key toggle it.
     */
    private var functions = false
    /**
     * A short message for the note line; when empty, renderNote shows the angle unit instead.
     */
    private var note = ""
    /**
     * Non-null exactly while an evaluation is pending; equals() ignores presses while it is set.
     */
    private var running: Future<*>? = null
    private var budget: Budget? = null

    init {
        exprLine = Ui.text(ctx, "", EXPR_SP).apply {
            maxLines = 2
            // Ellipsizing at the start keeps the end of a long expression visible.
            ellipsize = TextUtils.TruncateAt.START
            gravity = Gravity.END or Gravity.BOTTOM
            layoutParams = Ui.weighted()
            contentDescription = "Expression"
        }
        resultLine = Ui.digits(ctx, "", RESULT_MAX_SP, 500).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            maxLines = 1
            layoutParams = Ui.weighted()
        }
        copy = ImageView(ctx).apply {
            setImageDrawable(IconDrawable(Icon.COPY, Ui.dp(ctx, 36f), Palette.INK, 2.2f))
            scaleType = ImageView.ScaleType.CENTER
            layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 56f), Ui.dp(ctx, 56f)).apply {
                leftMargin = Ui.dp(ctx, 8f)
            }
            isClickable = true
            isFocusable = true
            contentDescription = "Copy answer"
            setOnClickListener { copyAnswer() }
        }
        noteLine = Ui.text(ctx, "", 16f, 700).apply { gravity = Gravity.END }

        keys = FrameLayout(ctx)
        keysFull = Ui.dp(ctx, 362f)
        val deck = object : LinearLayout(ctx) {
            // Shrinks the keys (to half at most) when the display area above them would be squeezed.
            override fun onMeasure(widthSpec: Int, heightSpec: Int) {
                // Resetting to full height before each pass lets a panel shrunk earlier grow back
                // when more room appears.
                keys.layoutParams.height = keysFull
                super.onMeasure(widthSpec, heightSpec)
                // An unspecified height sets no limit, so there is nothing to fit.
                if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED) return
                val content = getChildAt(0)
                // Room the display wants: 2.6 lines of expression text, a fixed dp allowance, and
                // the note line's height.
                val breathing = Ui.dpText(ctx, EXPR_SP * 2.6f) +
                    Ui.dp(ctx, 51f) +
                    Ui.dpText(ctx, 16f + 8f)
                // Example: 700 px available, keysFull 600 and breathing 200 give spare 100; if the
                // content is under 200 px, the keys become max(300, 500) = 500 px.
                val spare = keysFull + breathing - View.MeasureSpec.getSize(heightSpec)
                if (spare > 0 && content.measuredHeight < breathing) {
                    keys.layoutParams.height = maxOf(keysFull / 2, keysFull - spare)
                    super.onMeasure(widthSpec, heightSpec)
                }
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            addView(Ui.vertical(ctx).apply {
                layoutParams = Ui.fill()
                setPadding(Ui.dp(ctx, 20f), Ui.dp(ctx, 12f), Ui.dp(ctx, 8f), Ui.dp(ctx, 6f))

                addView(Ui.horizontal(ctx).apply {
                    layoutParams = Ui.fill()
                    gravity = Gravity.BOTTOM

                    addView(exprLine)

                    addView(
                        Ui.iconButton(ctx, Icon.BACKSPACE, "Backspace") { key { session.backspace() } }.apply {
                            setOnLongClickListener { key { session.clear() }; true }
                        })
                })

                addView(Ui.horizontal(ctx).apply {
                    layoutParams = Ui.matchWrap()
                    gravity = Gravity.CENTER_VERTICAL

                    addView(resultLine)

                    addView(copy)
                })

                addView(noteLine, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 16f + 8f)).apply {
                    rightMargin = Ui.dp(ctx, 12f)
                })

                // fitResult depends on the row width, so it re-runs only when the width changes,
                // not the height.
                addOnLayoutChangeListener { _, l, _, r, _, ol, _, or, _ ->
                    if (r - l != or - ol) fitResult()
                }
            })
            addView(Ui.hairline(ctx))
            keys.setPadding(
                Ui.dp(ctx, 12f), Ui.dp(ctx, 10f), Ui.dp(ctx, 12f), Ui.dp(ctx, 10f))
            keys.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keysFull)
            addView(keys)
        }
        view = deck
        // Restored before buildKeys so the angle key's label matches the saved unit.
        prefs.getString("session", null)?.let { session.restore(it) }

        // A long press pastes the clipboard's first item as text; an empty or blank clip is
        // ignored.
        exprLine.setOnLongClickListener {
            val clip = ctx.getSystemService(ClipboardManager::class.java)
                ?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
                ?.coerceToText(ctx)?.toString()
            if (!clip.isNullOrBlank()) paste(clip)
            true
        }
        resultLine.setOnLongClickListener { copyAnswer(); true }

        buildKeys()
        renderEntry()
    }

    override fun headerActions(h: HeaderView) {
        // The switch shows the current state; toggling also redraws the entry, because the note
        // line's angle text depends on functions.
        h.addText("Functions", functions) {
            functions = !functions
            buildKeys()
            renderEntry()
            host.refreshChrome()
        }
    }

    override fun save() {
        // apply() writes the preference asynchronously.
        prefs.edit().putString("session", session.save()).apply()
    }

    private fun buildKeys() {
        keys.removeAllViews()
        // label is what the key shows, text is what it inserts and d is its content description.
        fun k(label: String, text: String = label, d: String = label) =
            Widgets.key(ctx, label, d, false, KEY_SP) { key { session.insert(text) } }

        val panel = if (!functions) Widgets.grid(ctx, listOf(
            listOf(
                Widgets.key(ctx, "C", "Clear", false, KEY_SP) { key { session.clear() } }, k("("), k(")"), k("÷", d = "Divide")),
            listOf(k("7"), k("8"), k("9"), k("×", d = "Times")),
            listOf(k("4"), k("5"), k("6"), k("−", d = "Minus")),
            listOf(k("1"), k("2"), k("3"), k("+", d = "Plus")),
            listOf(k("%", d = "Percent"), k("0"), k(ctx.separators.decimal.toString(), ".", "Decimal point"),
                Widgets.key(ctx, "=", "Equals", true, KEY_SP) { equals() })
        )) else {
            // Tapping the angle key flips the unit and rebuilds the grid so its label updates; it
            // bypasses key(), so it neither cancels a running evaluation nor clears the note.
            val deg = if (session.angle == Angle.DEG) "DEG" else "RAD"
            val others = listOf(
                k("EE", "E", "Times ten to the"), k("abs", "abs("), k("mod", d = "Modulo"),
                k("("), k(")"),
                Widgets.key(ctx, deg, "Angle unit") {
                    session.angle = if (session.angle == Angle.DEG) Angle.RAD else Angle.DEG
                    buildKeys(); renderEntry(); save()
                }
            )
            // Rows of six keys; after creation every key's text size is set to 19 sp.
            Widgets.grid(ctx, listOf(
                listOf(k("sin", "sin("), k("cos", "cos("), k("tan", "tan("),
                    k("sin⁻¹", "asin(", "Arc sine"), k("cos⁻¹", "acos(", "Arc cosine"), k("tan⁻¹", "atan(", "Arc tangent")),
                listOf(k("ln", "ln("), k("log", "log("), k("log2", "log2("),
                    k("π", d = "Pi"), k("e"), k("Ans", d = "Last answer")),
                listOf(k("x²", "²", "Square"), k("xʸ", "^", "Power"), k("√", d = "Square root"), k("ʸ√x", "ʸ√", "Root"),
                    k("1/x", "⁻¹", "Reciprocal"), k("n!", "!", "Factorial")),
                others,
                listOf(Widgets.key(ctx, "M+", "Memory add") { memory(+1) }, Widgets.key(ctx, "M−", "Memory subtract") { memory(-1) },
                    k("MR", "M", "Memory recall"), Widgets.key(ctx, "MC", "Memory clear") { session.memoryClear(); renderEntry(); save() },
                    Widgets.key(ctx, "123", "Number keys") { functions = false; buildKeys(); renderEntry(); host.refreshChrome() },
                    Widgets.key(ctx, "=", "Equals", accent = true) { equals() })
            ).map { row -> row.onEach { it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f) } })
        }
        keys.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Any non-equals input cancels a running evaluation. */
    private fun key(change: () -> Unit) {
        // Cancelling first clears budget, so finish() will drop the old evaluation's outcome.
        if (running != null) cancel()
        // Clearing the note removes messages such as "Copied" or a paste rejection once new input
        // arrives.
        note = ""
        change()
        renderEntry()
        save()
    }

    private fun memory(sign: Int) {
        // memoryAdd returns false when there is nothing to add, and the note says so.
        note = if (!session.memoryAdd(sign)) "Nothing to add yet" else ""
        renderEntry(); save()
    }

    private fun copyAnswer() {
        val n = session.result ?: return
        // Copies only a result that has no error.
        if (session.error != null) return
        ctx.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("Answer", n.v.stripTrailingZeros().toPlainString()))
        note = "Copied"; renderNote()
    }

    private fun equals() {
        if (running != null) return
        // toEvaluate returns null when there is nothing to evaluate.
        val expr = session.toEvaluate() ?: return // nothing to evaluate
        val b = Budget.forMillis(5000)
        budget = b
        val context = session.context(b)
        // equals() runs on the main thread, so the posted finish() cannot run before running is
        // assigned.
        running = host.worker.submit {
            val outcome = try {
                Evaluator.evaluate(expr, context)
            } catch (e: CalcError) {
                // A CalcError becomes the outcome, and deep recursion becomes a "Too complex"
                // error; finish() handles both the same way.
                e
            } catch (e: StackOverflowError) {
                CalcError("Too complex")
            }
            host.main.post { finish(expr, outcome, b) }
        }
        // Only a slow evaluation shows the working state: after 400 ms Cancel appears.
        host.main.postDelayed({ if (running != null) showCancel() }, 400)
    }

    private fun showCancel() {
        note = "Working"
        renderNote()
        host.actions.set(ActionRow.Action("Cancel", true) { cancel() })
    }

    private fun cancel() {
        // Cancels the budget and interrupts the future; nulling both fields makes any later
        // finish() return early.
        budget?.cancel()
        running?.cancel(true)
        running = null; budget = null
        note = ""
        host.refreshChrome()
        renderEntry()
    }

    private fun finish(expr: String, outcome: Any, b: Budget) {
        // A cancel clears the budget and a new evaluation replaces it, so a result posted by a
        // cancelled one is dropped here.
        if (budget !== b) return // already cancelled
        running = null; budget = null
        note = ""
        host.refreshChrome()
        when (outcome) {
            is Num -> session.accept(expr, outcome)
            is CalcError -> session.reject(expr, outcome.message ?: "Error")
        }
        renderEntry(); save()
    }

    /** The answer line's text: the error, the formatted result, or empty. */
    fun answerText(): String {
        // An error takes precedence over a stored result.
        session.error?.let { return it }
        return session.result?.let { Display.text(it, host.separators) } ?: ""
    }

    // ---------- Live layout ----------
    private fun renderEntry() {
        val s = host.separators
        // An empty expression shows as "0".
        exprLine.text = Display.expression(session.expression, s).ifEmpty { "0" }
        exprLine.contentDescription = "Expression ${exprLine.text}"
        resultLine.text = answerText()
        resultLine.contentDescription = "Answer ${resultLine.text}"
        // INVISIBLE rather than GONE keeps the button's space, so the answer row's width does not
        // change with it.
        copy.visibility = if (session.result != null && session.error == null) View.VISIBLE else View.INVISIBLE
        fitResult()
        renderNote()
    }

    /** Angle unit shows only where it can change a result. */
    private fun renderNote() {
        // The substring match also catches asin, acos and atan.
        val trig = functions || Regex("(sin|cos|tan)").containsMatchIn(session.expression)
        val angle = if (trig) (if (session.angle == Angle.RAD) "Radians" else "Degrees") else ""
        // A pending note hides the angle unit until it is cleared.
        noteLine.text = note.ifEmpty { angle }
    }

    /** Largest size, within the minimum and maximum, whose full value fits the row. */
    private fun fitResult() {
        val w = resultLine.width
        // Width is 0 before the first layout; the layout listener calls this again once the width
        // changes.
        if (w <= 0) return
        // Errors use a fixed 22 dp scaled by the font scale and are ellipsized at the end.
        val size = if (session.error != null) Ui.dpf(ctx, 22f) * Ui.fontScale(ctx) else run {
            // Text width grows in proportion to size, so measuring at 100 px on a copied paint
            // gives the fitting size without touching resultLine's own paint.
            val off = Paint(resultLine.paint).apply { textSize = 100f }
            val px = (w - resultLine.paddingLeft - resultLine.paddingRight) * 100f /
                maxOf(1f, off.measureText(resultLine.text.toString()))
            // Example: 900 px available and 1500 px measured at size 100 give 60 px, times 0.98 is
            // 58.8, then clamped between the minimum and maximum in pixels.
            min(Ui.dpf(ctx, RESULT_MAX_SP), max(Ui.dpf(ctx, RESULT_MIN_SP), px * 0.98f))
        }
        // Changes of half a pixel or less are skipped, so small rounding differences do not set
        // the size again.
        if (abs(resultLine.textSize - size) > 0.5f) resultLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        resultLine.ellipsize = if (session.error != null) TextUtils.TruncateAt.END else TextUtils.TruncateAt.START
    }

    /** Filtered paste into the expression; rejections say why. */
    fun paste(text: String) {
        try {
            // If normalizePaste throws, key() has already cancelled and cleared the note but skips
            // renderEntry and save, and the catch shows the reason.
            key { session.set(NumberInput.normalizePaste(text, host.separators)) }
        } catch (rejected: NumberInput.Rejected) { note = rejected.message ?: ""; renderNote() }
    }

    private companion object {
        /**
         * Sizes in sp; dpf and dpText turn them into pixels where needed.
         */
        const val KEY_SP = 30f
        const val RESULT_MIN_SP = 34f
        const val RESULT_MAX_SP = 92f
        const val EXPR_SP = 34f
    }
}
