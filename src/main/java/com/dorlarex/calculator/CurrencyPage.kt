/*
 * Converts an amount between two currencies using the rate snapshot from host.rates, and charts
 * that pair's history over a chosen range. An edit in either amount box sets which box was typed
 * last and calls recompute, which converts that box into the other, writes the result, then runs
 * render and save. The quiet flag is raised whenever the code itself sets field text, so the text
 * watchers skip conversion and a write cannot start another conversion. The currencies, both
 * amounts, the last-typed box and the chart range persist in the "currency" preferences and are
 * restored in init. render refreshes the labels and state line and calls renderChart, which loads
 * or fetches history and redraws itself from the fetch callbacks.
 */
package com.dorlarex.calculator

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.calculator.core.CalcError
import com.dorlarex.calculator.core.Display
import com.dorlarex.calculator.core.FxMath
import com.dorlarex.calculator.core.NumberInput
import com.dorlarex.calculator.core.RateHistory
import com.dorlarex.calculator.core.RateSnapshot
import com.dorlarex.ui.ActionRow
import com.dorlarex.ui.Icon
import com.dorlarex.ui.IconDrawable
import com.dorlarex.ui.PagedListView
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Rows
import com.dorlarex.ui.Sheet
import com.dorlarex.ui.Ui
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

/**
 * Currency converter using the European Central Bank's reference rates,
 * with a chart of the rate's history.
 */
class CurrencyPage(host: CalculatorActivity) : CalculatorActivity.Page(host) {

    /**
     * The activity, kept under a Context-like name for the view builders below.
     */
    private val ctx = host
    private val repo = host.rates
    private val prefs = host.getSharedPreferences("currency", Context.MODE_PRIVATE)
    /**
     * The defaults make the stored string non-null, so the !! cannot fail on a first run.
     */
    private var from = prefs.getString("from", "USD")!!
    private var to = prefs.getString("to", "EUR")!!
    /** Which box was typed in last: 0 means from, 1 means to. */
    private var typed = prefs.getInt("typed", 0)
    /**
     * Value of one unit of from in to. Only recompute sets it, and only when the snapshot has both
     * codes; while it is null, render shows "No rates yet".
     */
    private var rate: BigDecimal? = null
    /**
     * Message from the last conversion attempt, such as a rejected amount or a missing code;
     * render puts it last in the state line.
     */
    private var problem: String? = null
    /**
     * True while the code writes into the amount fields; the watchers check it and then neither
     * convert nor wake the caret.
     */
    private var quiet = false
    /**
     * Day and month names come from the default locale.
     */
    private val dateFormat = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.getDefault())

    private val equalsLine = Ui.text(host, "", 17f)
    /**
     * Takes the weighted width beside the swap button and wraps to two lines at most.
     */
    private val bigLine = Ui.text(host, "", 40f, 500).apply {
        maxLines = 2; layoutParams = Ui.weighted()
    }
    private val sourceLine = Ui.text(host, "", 15f)
    /**
     * A 60dp round button, paper fill with an ink outline, that calls swap().
     */
    private val swap = ImageView(host).apply {
        setImageDrawable(IconDrawable(Icon.SWAP, Ui.dp(host, 26f), Palette.INK))
        scaleType = ImageView.ScaleType.CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Palette.PAPER); setStroke(Ui.dp(host, 1.5f), Palette.INK)
        }
        layoutParams = LinearLayout.LayoutParams(Ui.dp(host, 60f), Ui.dp(host, 60f)).apply {
            leftMargin = Ui.dp(host, 12f)
        }
        isClickable = true; isFocusable = true
        contentDescription = "Swap currencies"
        setOnClickListener { swap() }
    }

    /**
     * Each edit marks its box as the source (0 for from, 1 for to) before converting.
     */
    private val fromField: EditText = boxField { if (!quiet) { typed = 0; recompute() } }
    private val toField: EditText = boxField { if (!quiet) { typed = 1; recompute() } }
    /**
     * Tapping the name half of a box opens the picker for that side.
     */
    private val fromName = boxName { pick(isFrom = true) }
    private val toName = boxName { pick(isFrom = false) }

    /** The field whose caret is hidden a few seconds after the last touch or edit. */
    private var resting: EditText? = null
    /**
     * Hides the caret only when the field has text, so an empty field keeps showing where to type.
     */
    private val hideCaret = Runnable { resting?.let { if (it.text.isNotEmpty()) it.setCursorVisible(false) } }

    /**
     * Every change runs onChange and then, unless quiet, restarts the caret timer on the focused
     * field. The field takes 42% of the box width and the name takes 58%.
     */
    private fun boxField(onChange: () -> Unit) = Widgets.amountField(ctx, 26f, "") {
        onChange(); if (!quiet) wake(focused())
    }.apply {
        background = null; gravity = Gravity.START or Gravity.CENTER_VERTICAL
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.42f)
        Widgets.inkCursor(this)
        setOnTouchListener { v, ev ->
            if (ev.action == MotionEvent.ACTION_DOWN) v.post { wake(v as EditText) }
            false
        }
        // Losing focus hides the caret at once instead of waiting for the timer.
        setOnFocusChangeListener { v, f -> (v as EditText).also { if (f) wake(it) else it.setCursorVisible(false) } }
    }

    /**
     * Null when neither amount field has focus, which makes wake do nothing.
     */
    private fun focused(): EditText? =
        if (fromField.hasFocus()) fromField else if (toField.hasFocus()) toField else null

    /**
     * Shows the caret and restarts a single 3000 ms hide timer. Removing the pending callback
     * first means each touch or edit pushes the hide back, and only the latest field is hidden.
     */
    private fun wake(f: EditText?) {
        if (f == null) return
        f.setCursorVisible(true)
        host.main.removeCallbacks(hideCaret)
        resting = f
        host.main.postDelayed(hideCaret, 3000)
    }

    /**
     * The TextView must stay the row's first child, because render reaches it through
     * getChildAt(0).
     */
    private fun boxName(onClick: () -> Unit): LinearLayout {
        val row = Ui.horizontal(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(ctx, 14f), 0, Ui.dp(ctx, 12f), 0)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.58f)
            isClickable = true; isFocusable = true
            setOnClickListener { onClick() }
        }
        val text = Ui.text(ctx, "", 18f).apply {
            layoutParams = Ui.weighted(); gravity = Gravity.END or Gravity.CENTER_VERTICAL
            maxLines = 2
        }
        row.addView(text)
        row.addView(ImageView(ctx).apply {
            setImageDrawable(IconDrawable(Icon.CHEVRON_DOWN, Ui.dp(ctx, 20f), Palette.INK))
            layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 20f), Ui.dp(ctx, 20f)).apply { leftMargin = Ui.dp(ctx, 10f) }
        })
        return row
    }

    /**
     * One outlined box: amount field, a 1.5dp ink divider inset 12dp at top and bottom, then the
     * currency name.
     */
    private fun box(field: View, name: View): LinearLayout {
        val row = Ui.horizontal(ctx).apply {
            background = Ui.rounded(ctx, Palette.PAPER, Palette.INK, 10f)
            setPadding(Ui.dp(ctx, 14f), 0, 0, 0)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 64f))
        }
        row.addView(field)
        row.addView(View(ctx).apply { setBackgroundColor(Palette.INK) },
            LinearLayout.LayoutParams(Ui.dp(ctx, 1.5f), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                topMargin = Ui.dp(ctx, 12f); bottomMargin = Ui.dp(ctx, 12f)
            })
        row.addView(name)
        return row
    }

    /**
     * A stored value that is not in RANGES falls back to "1M".
     */
    private var range = prefs.getString("range", "1M")!!.let { if (it in RANGES) it else "1M" }
    private val ranges = Ui.horizontal(host).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpText(host, 48f))
    }
    private val chart = RateChart(host)
    private val stateLine = Widgets.para(host, "", 15f, 700)

    /**
     * Rebuilds every range button, because a button's chosen or unchosen style is fixed when it is
     * created. The chosen button is drawn inverted, with ink fill and paper text.
     */
    private fun buildRanges() {
        ranges.removeAllViews()
        RANGES.forEachIndexed { i, r ->
            val chosen = r == range
            ranges.addView(
                Ui.text(ctx, r, 16f, if (chosen) 700 else 500,
                    if (chosen) Palette.PAPER else Palette.INK).apply {
                    gravity = Gravity.CENTER
                    background = Ui.rounded(ctx, if (chosen) Palette.INK else Palette.PAPER, Palette.INK, 10f)
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                        if (i > 0) leftMargin = Ui.dp(ctx, 6f)
                    }
                    isClickable = true; isFocusable = true
                    isSelected = chosen
                    contentDescription = "Chart $r" + if (chosen) ", chosen" else ""
                    setOnClickListener {
                        // Tapping the chosen range again retries a failed
                        // history fetch.
                        if (range != r) {
                            // A new range is saved, the buttons are rebuilt to move the highlight,
                            // and the chart is redrawn.
                            range = r
                            prefs.edit().putString("range", r).apply()
                            buildRanges(); renderChart()
                        } else if (repo.historyFailure != null && !repo.gettingHistory) {
                            repo.fetchFullHistory { renderChart() }
                            // Redraws at once as well as in the callback, so the chart shows the
                            // retry in progress without waiting for the fetch.
                            renderChart()
                        }
                    }
                })
        }
    }

    override val title = "Currency"

    /**
     * The label and enabled flag read repo.updating when this is called, so the host must call
     * refreshChrome after the state changes, as update and onShow do.
     */
    override fun actions(): List<ActionRow.Action> = listOf(
        ActionRow.Action(if (repo.updating) "Updating" else "Update rates",
            icon = Icon.REFRESH,
            run = { update() }, enabled = !repo.updating)
    )

    /**
     * Laid out top to bottom: equals line, rate with swap button, source line, the two boxes,
     * range buttons, chart, state line.
     */
    override val view: View = Ui.vertical(host).apply {
        setPadding(Ui.dp(host, 20f), Ui.dp(host, 14f), Ui.dp(host, 20f), 0)
        addView(equalsLine)
        addView(Ui.horizontal(host).apply {
            gravity = Gravity.CENTER_VERTICAL; layoutParams = Ui.matchWrap()
            addView(bigLine); addView(swap)
        })
        addView(sourceLine)
        addView(box(fromField, fromName).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(host, 16f)
        })
        addView(box(toField, toName).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(host, 12f)
        })
        addView(ranges.apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(host, 18f)
        })
        // Zero height with weight 1 gives the chart all the remaining vertical space.
        addView(chart, Ui.fill().apply { topMargin = Ui.dp(host, 8f) })
        stateLine.setPadding(0, Ui.dp(host, 4f), 0, Ui.dp(host, 4f))
        addView(stateLine)
    }

    /**
     * Runs after every property above is set. The to amount defaults to empty. No recompute
     * happens here, so rate stays null and render shows "No rates yet" until onShow converts.
     */
    init {
        // Restore the saved amounts without triggering a conversion.
        quiet = true
        fromField.setText(prefs.getString("amount", "1"))
        toField.setText(prefs.getString("amountTo", ""))
        quiet = false
        buildRanges()
        render()
    }

    override fun onShow() {
        // Opening the converter may start a rates update.
        if (repo.maybeUpdateOnOpen { recompute(); host.refreshChrome() }) host.refreshChrome()
        recompute()
    }

    /**
     * Stores the raw field text, so an amount that did not parse comes back as it was typed.
     */
    override fun save() {
        prefs.edit().putString("from", from).putString("to", to)
            .putInt("typed", typed).putString("amount", fromField.text.toString())
            .putString("amountTo", toField.text.toString()).apply()
    }

    /**
     * The callback reconverts with the new snapshot once the update finishes.
     */
    private fun update() {
        repo.update {
            recompute(); host.refreshChrome()
        }
        host.refreshChrome(); recompute() // refresh now so the button greys immediately
    }

    /**
     * Exchanges the codes and the box texts, and flips typed so the same text stays the source.
     * For example, with typed 0 and 10 in the from box, the 10 moves to the to box, typed becomes
     * 1, and 10 of the same currency is converted again.
     */
    private fun swap() {
        val t = from; from = to; to = t
        val a = fromField.text.toString(); val b = toField.text.toString()
        quiet = true
        fromField.setText(b); toField.setText(a)
        quiet = false
        typed = 1 - typed
        recompute()
        // The swap moved the text under the caret, so the pending hide is dropped and the caret
        // hidden in every field with text.
        host.main.removeCallbacks(hideCaret)
        listOf(fromField, toField).forEach { if (it.text.isNotEmpty()) it.setCursorVisible(false) }
    }

    /**
     * Converts from the last-typed box into the other one. If typed is 1, from is USD, to is EUR
     * and the to box holds 5, then 5 EUR is converted into USD and written to the from box. The
     * headline rate always converts one from into to, whichever box is the source.
     */
    private fun recompute() {
        val sep = host.separators
        rate = null; problem = null
        val (editor, other) = if (typed == 0) fromField to toField else toField to fromField
        val editorCode = if (typed == 0) from else to
        val otherCode = if (typed == 0) to else from
        // The result is empty when there is no snapshot, a code is missing, the amount is null, or
        // the parse or math throws; thrown messages become problem.
        val result = try {
            val snap = repo.snapshot()
            snap?.let { if (it.has(from) && it.has(to)) rate = FxMath.convert(BigDecimal.ONE, from, to, it).rate }
            val edited = NumberInput.amount(editor.text.toString(), sep)
            if (snap == null || !snap.has(from) || !snap.has(to)) {
                // With no snapshot at all, no problem is set; sourceLine and the failure line
                // already report missing rates.
                if (snap != null) problem = "No rate for " + (if (!snap.has(from)) from else to)
                ""
            } else if (edited == null) ""
            else Display.plain(
                FxMath.convert(edited, editorCode, otherCode, snap).gross,
                sep.copy(group = null))
        } catch (e: NumberInput.Rejected) {
            problem = e.message; ""
        } catch (e: CalcError) {
            problem = e.message; ""
        }
        // Write the result only when it changed, quietly so the field's
        // watcher does not start another conversion.
        if (other.text.toString() != result) {
            quiet = true; other.setText(result); quiet = false
        }
        render()
        save()
    }

    /**
     * Fills every label from the current codes, rate, snapshot and repo flags; it does not
     * convert.
     */
    private fun render() {
        (fromName.getChildAt(0) as TextView).text = name(from)
        fromName.contentDescription = "From currency ${from}, change"
        (toName.getChildAt(0) as TextView).text = name(to)
        toName.contentDescription = "To currency ${to}, change"
        val snap = repo.snapshot()
        val r = rate
        equalsLine.text = if (r != null) "1 ${name(from)} equals" else ""
        equalsLine.visibility = if (r != null) View.VISIBLE else View.GONE
        bigLine.text = if (r == null) "No rates yet" else "${bigRate(r)} ${name(to)}"
        sourceLine.text = snap?.let { "${dateFormat.format(it.date)} \u00b7 European Central Bank" }
            ?: "No rates yet. Tap Update rates."

        // A null snapshot compares as false here, so no rates never counts as stale.
        val stale = snap?.let { FxMath.isOlder(it.date, LocalDate.now()) } == true
        // Null entries are dropped and the rest stacked one per line. The failure line appears
        // only when no update is running, and its wording depends on whether saved rates exist.
        stateLine.text = listOfNotNull(
            if (repo.updating) "Updating rates" else null,
            if (stale) "These rates are over a week old" else null,
            if (!repo.updating && repo.lastFailure != null)
                (if (snap != null) "Could not update. Showing the saved rates."
                 else "Could not get the rates. Check Wi-Fi and try again.") else null,
            problem
        ).joinToString("\n")
        // Hidden when empty so it takes no space under the chart.
        stateLine.visibility = if (stateLine.text.isEmpty()) View.GONE else View.VISIBLE
        renderChart()
    }

    /**
     * Rates of at least 0.1 in magnitude get two decimals, half-even, so 1.085 becomes 1.08.
     * Smaller rates keep two significant digits with trailing zeros removed, so 0.0067234 becomes
     * 0.0067 and 0.0070 becomes 0.007.
     */
    private fun bigRate(v: BigDecimal): String {
        val d = if (v.abs() >= BigDecimal("0.1")) v.setScale(2, RoundingMode.HALF_EVEN)
        else v.round(MathContext(2)).stripTrailingZeros()
        return Display.plain(d, host.separators)
    }

    /** Draws the chosen [range] of the rate history. */
    private fun renderChart() {
        // With no snapshot, the chart is blanked and no history is requested.
        if (repo.snapshot() == null) { chart.show(emptyList(), " "); return }
        val hist = repo.history
        if (hist == null) {
            // The callback redraws once history is loaded; nothing is drawn until then.
            repo.loadHistory { renderChart() }
            return
        }
        // Calendar days back from the last history date; "Max" falls through to 40,000 days, about
        // 109 years.
        val days = when (range) {
            "5D" -> 7L; "1M" -> 31L; "3M" -> 92L
            "1Y" -> 366L; "5Y" -> 1830L; else -> 40_000L
        }
        // Ranges longer than three months need the full history. It is
        // fetched once; after a failure, a tap on the range retries.
        if (days > 92 && !repo.hasFullHistory) {
            // Starts a fetch only when none is running and none has failed, so failures are
            // retried only by tapping the chosen range.
            if (!repo.gettingHistory && repo.historyFailure == null)
                repo.fetchFullHistory { renderChart() }
            chart.show(emptyList(),
                if (repo.gettingHistory) "Getting rates back to 1999"
                else "Could not get older rates. Tap $range to try again.")
            return
        }
        // Counting back from the last date that has rates, rather than from today, keeps the
        // window full when rates lag behind.
        val end = hist.last ?: LocalDate.now()
        val since = end.minusDays(days)
        val s = hist.series(from, to, since)
        // The caption is chosen from the unthinned series size: fewer than two points gets the
        // update prompt.
        chart.show(RateHistory.thin(s, 400), if (s.size < 2) "Tap Update rates for the chart" else "")
    }

    /** Every currency in the snapshot, or the ECB's usual list without one.
     *  The majors go first, the rest follow in name order. */
    private fun codes(snap: RateSnapshot?): List<String> {
        // Majors keep this fixed order but only when the list has them; the rest are sorted by
        // their localized names.
        val all = snap?.codes ?: ECB_USUAL
        val majors = listOf("USD", "EUR", "GBP", "CAD", "JPY",
            "AUD", "CHF", "MXN", "CNY").filter { it in all }
        val rest = all.filter { it !in majors }
            .sortedBy { name(it) }
        return majors + rest
    }

    /** The currency's name in the user's language, with plain hyphens and
     *  a capital first letter; the code itself if there is no name. */
    fun name(code: String): String = runCatching {
        // getInstance throws for codes Java does not know, and runCatching then falls back to the
        // code; the hyphen and capital rules still apply to the result.
        Currency.getInstance(code).getDisplayName(Locale.getDefault())
    }.getOrDefault(code)
        .replace('\u2013', '-').replace('\u2014', '-')
        .replaceFirstChar { it.uppercase() }

    /** Sheet for choosing the from or to currency, with a search bar. */
    private fun pick(isFrom: Boolean) {
        // Dismissing the sheet closes it through the host without changing either currency.
        val sheet = Sheet(ctx, if (isFrom) "From currency" else "To currency", false) { host.host.close() }
        val current = if (isFrom) this.from else this.to
        val list = PagedListView<String>(ctx, 60f) { code, i ->
            val row = Rows.row(ctx, name(code), code) {
                // Picking sets only the side the sheet was opened for, closes the sheet and
                // converts with the new code.
                if (isFrom) this.from = code else this.to = code
                host.host.close(); recompute()
            }
            // The current currency's row is inverted, with ink background and paper text and
            // icons, and marked selected.
            if (code == current) {
                row.setBackgroundColor(Palette.INK)
                recolor(row, Palette.PAPER)
                row.isSelected = true
            }
            row
        }
        list.compactBar()
        // Built once per opening; each search filters this same list.
        val all = codes(repo.snapshot())
        // Search by code, by the start of the name, or by any word in it.
        val field = EditText(ctx).apply {
            hint = "Search currencies"
            setHintTextColor(Palette.INK)
            setTextColor(Palette.INK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_FLAG_NO_FULLSCREEN
            background = null
            layoutParams = Ui.weighted()
            contentDescription = "Search currencies"
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The query is trimmed and lowercased. A code matches by prefix and a name by
                    // its start or by the start of any word split on space, hyphen or open
                    // parenthesis, so "dollar" matches "US Dollar". An empty query shows the full
                    // list.
                    val q = s?.toString()?.trim()?.lowercase().orEmpty()
                    // The empty-list message quotes the trimmed text with its original case.
                    list.setEmptyText("No currency called \"${s.toString().trim()}\"")
                    list.setItems(if (q.isEmpty()) all else all.filter {
                            it.lowercase().startsWith(q)
                                || name(it).lowercase().let { n -> n.startsWith(q) || n.split(' ', '-', '(').any { w -> w.startsWith(q) } }
                        },
                        PagedListView.Place.FIRST)
                }
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            })
        }
        // Tapping anywhere on the bar focuses the field and opens the keyboard.
        val searchRow = Ui.horizontal(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = Ui.rounded(ctx, Palette.PAPER, Palette.INK, 10f)
            setPadding(Ui.dp(ctx, 12f), 0, Ui.dp(ctx, 8f), 0)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 52f)).apply {
                leftMargin = Ui.dp(ctx, 20f); rightMargin = Ui.dp(ctx, 20f)
                topMargin = Ui.dp(ctx, 12f); bottomMargin = Ui.dp(ctx, 8f)
            }
            addView(ImageView(ctx).apply {
                setImageDrawable(IconDrawable(Icon.SEARCH, Ui.dp(ctx, 22f), Palette.INK))
                layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 22f), Ui.dp(ctx, 22f)).apply {
                    rightMargin = Ui.dp(ctx, 10f)
                }
            })
            addView(field)
            // Covers taps on the icon and padding, which the field itself would not receive.
            setOnClickListener {
                field.requestFocus()
                ctx.getSystemService(InputMethodManager::class.java)
                    ?.showSoftInput(field, 0)
            }
        }
        sheet.body.addView(searchRow)
        sheet.body.addView(list, Ui.fill())
        list.setItems(all)
        // indexOf gives -1 when the current code is not in the list, such as a saved code missing
        // from the snapshot; coerceAtLeast then shows the top.
        list.showIndex(all.indexOf(current).coerceAtLeast(0))
        host.host.open(sheet)
        // Open with the keyboard up, once the sheet is on screen.
        field.post {
            field.requestFocus()
            ctx.getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(field, 0)
        }
    }

    /**
     * Walks the view tree depth-first, recoloring text and icon drawables; other views are left as
     * they are.
     */
    private fun recolor(v: View, c: Int) {
        (v as? TextView)?.setTextColor(c)
        (v as? ImageView)?.let { (it.drawable as? IconDrawable)?.recolor(c) }
        (v as? ViewGroup)?.let { g ->
            for (i in 0 until g.childCount) recolor(g.getChildAt(i), c)
        }
    }

    private companion object {
        /**
         * The order here is the order of the range buttons; stored ranges are checked against this
         * list.
         */
        val RANGES = listOf("5D", "1M", "3M", "1Y", "5Y", "Max")
        /**
         * Used by codes when no snapshot is loaded yet.
         */
        val ECB_USUAL = listOf("AUD", "BGN", "BRL", "CAD", "CHF",
            "CNY", "CZK", "DKK", "EUR", "GBP", "HKD", "HUF", "IDR", "ILS", "INR", "ISK", "JPY", "KRW", "MXN", "MYR",
            "NOK", "NZD", "PHP", "PLN", "RON", "SEK", "SGD", "THB", "TRY", "USD", "ZAR")
    }
}
