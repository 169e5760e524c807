/*
 * Converts an amount typed on an on-screen keypad from one unit to another within a category and
 * shows the result in the second box. The `entry` string is the central state: the keypad, sign,
 * Clear and backspace handlers edit it, set `fromKeys`, then call recompute. recompute parses
 * `entry`, converts it through UnitConversions, fills both boxes, updates the caret and status
 * line, and persists everything through save. The unit and category pickers open sheets with
 * searchable lists. Choosing a row changes `category`, `top` or `bottom`, then renderChrome
 * refreshes labels before recompute runs. Selections and the entry are kept in the "units"
 * preferences, with unit pairs keyed per category so each category remembers its own pair.
 */
package com.dorlarex.calculator

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.calculator.core.CalcError
import com.dorlarex.calculator.core.Category
import com.dorlarex.calculator.core.Display
import com.dorlarex.calculator.core.Region
import com.dorlarex.calculator.core.Unit
import com.dorlarex.calculator.core.UnitConversions
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Icon
import com.dorlarex.ui.IconDrawable
import com.dorlarex.ui.PagedListView
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Rows
import com.dorlarex.ui.Sheet
import com.dorlarex.ui.Ui
import java.math.BigDecimal
import java.math.MathContext

/** Unit conversion page: a category picker, two amount boxes with searchable
 *  unit pickers, a keypad for the amount and a Swap button. */
class UnitsPage(host: CalculatorActivity) : CalculatorActivity.Page(host) {
    override val title = "Units"
    private val ctx = host
    /**
     * Keys written by save: "category", "value", "typed", and "input:<NAME>" / "output:<NAME>" for
     * each category name, so switching categories never overwrites another category's pair.
     */
    private val prefs = ctx.getSharedPreferences("units", Context.MODE_PRIVATE)

    /**
     * A stored name that matches no Category constant makes valueOf throw; runCatching turns that
     * into LENGTH. When the key is absent, getString returns LENGTH's name.
     */
    private var category = runCatching {
        Category.valueOf(prefs.getString("category", Category.LENGTH.name)!!)
    }.getOrDefault(Category.LENGTH)
    /**
     * Property initializers run in declaration order, so prefs and category are already set when
     * unitFor reads them here.
     */
    private var top = unitFor(category, "input", 0)
    private var bottom = unitFor(category, "output", 1)
    /**
     * recompute reads this to choose a direction: 0 treats `entry` as an amount in `top` converted
     * into `bottom`; any other value reverses both units and boxes.
     */
    private var typed = 0             // 0 while typing goes to the top box
    /**
     * Raw amount with '.' as the decimal point whatever the locale, an optional leading '-', and
     * possibly empty. shownEntry localizes it for display, and swap converts back to this form.
     */
    private var entry = prefs.getString("value", "1") ?: "1"
    private var fromKeys = false      // set by key presses; the next recompute shows the caret
    /**
     * Message of the CalcError from the latest conversion, or null. recompute resets it first,
     * then copies it into `status`.
     */
    private var problem: String? = null
    /**
     * Last search field built for a picker sheet. hideKeyboard takes its window token from here.
     */
    private var searchBox: EditText? = null

    /**
     * Tapping the unit side of the top box opens the picker for `top`; the bottom box, which has
     * no label, opens the picker for `bottom`.
     */
    private val fromBox = AmountBox("From") { pickUnit(true) }
    private val toBox = AmountBox("") { pickUnit(false) }
    /**
     * Starts INVISIBLE rather than GONE, so it keeps its slot in the row when there is no message.
     */
    private val status = Ui.text(ctx, "", 15f, 700).apply { visibility = View.INVISIBLE }
    private val sign = textButton("+/-", "Change sign") {
        // Toggles the sign, e.g. "-5" → "5" and "5" → "-5". An empty entry and "0" stay unchanged,
        // so this button never produces a bare "-" or "-0".
        entry = if (entry.startsWith("-")) entry.drop(1)
                else if (entry.isNotEmpty() && entry != "0") "-$entry" else entry
        fromKeys = true
        recompute()
    }

    /**
     * Vertical stack, from top to bottom: the swap button beside both amount boxes, the
     * sign/status/Clear row, then the keypad grid.
     */
    override val view: View = Ui.vertical(ctx).apply {
        setPadding(Ui.dp(ctx, 20f), Ui.dp(ctx, 6f), Ui.dp(ctx, 20f), Ui.dp(ctx, 10f))

        // Swap button beside the two amount boxes.
        addView(Ui.horizontal(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = Ui.matchWrap().apply { topMargin = Ui.dp(ctx, 10f) }
            val swap = ImageView(ctx).apply {
                setImageDrawable(IconDrawable(Icon.SWAP, Ui.dp(ctx, 26f), Palette.INK))
                scaleType = ImageView.ScaleType.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Palette.PAPER)
                    setStroke(Ui.dp(ctx, 1.5f), Palette.INK)
                }
                layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 56f), Ui.dp(ctx, 56f)).apply {
                    rightMargin = Ui.dp(ctx, 12f)
                }
                isClickable = true; isFocusable = true
                contentDescription = "Swap units"
            }
            swap.setOnClickListener { swap() }
            addView(swap)
            addView(Ui.vertical(ctx).apply {
                layoutParams = Ui.weighted()
                addView(fromBox.view)
                // The cast holds because AmountBox.view already set LinearLayout.LayoutParams on
                // itself; only the margin is changed here.
                addView(toBox.view.apply { (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(ctx, 12f) })
            })
        })

        addView(Ui.horizontal(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 52f))
            addView(sign)
            status.layoutParams = Ui.weighted()
            status.setPadding(Ui.dp(ctx, 8f), 0, Ui.dp(ctx, 8f), 0)
            addView(status)
            // Clear empties `entry` rather than setting "0", so recompute leaves the result box
            // blank and the caret stays shown as a placeholder.
            addView(textButton("Clear", "Clear") { entry = ""; fromKeys = true; recompute() })
        })

        // Keypad for the amount.
        addView(Widgets.grid(ctx, listOf(
            listOf(digit("7"), digit("8"), digit("9")),
            listOf(digit("4"), digit("5"), digit("6")),
            listOf(digit("1"), digit("2"), digit("3")),
            listOf(digit(ctx.separators.decimal.toString(), "."), digit("0"), backspace()),
        ), 10f), Ui.fill().apply { topMargin = Ui.dp(ctx, 4f) })
    }

    /**
     * This block runs after every initializer above it, including `view`, so the boxes exist.
     * renderChrome sets the unit labels first, and recompute then fills the amounts and calls
     * save.
     */
    init { renderChrome(); recompute() }
    /**
     * The header shows the current category title; tapping it opens the category sheet.
     */
    override fun headerActions(h: HeaderView) { h.addText(category.title) { pickCategory() } }

    /**
     * apply() writes asynchronously. The unit ids are stored under the current category's name
     * only, so other categories keep their saved pairs.
     */
    override fun save() {
        prefs.edit().putString("category", category.name)
            .putString("input:${category.name}", top.id)
            .putString("output:${category.name}", bottom.id)
            .putInt("typed", typed)
            .putString("value", entry)
            .apply()
    }

    private fun textButton(label: String, description: String, action: () -> kotlin.Unit) =
        Ui.text(ctx, label, 17f, 700).apply {
            gravity = Gravity.CENTER; minWidth = Ui.dp(ctx, 64f); setPadding(Ui.dp(ctx, 10f), 0, Ui.dp(ctx, 4f), 0)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            isClickable = true; isFocusable = true; contentDescription = description
            setOnClickListener { action() }
        }

    /**
     * `label` is what the key shows and `value` is what it types. The decimal key shows the locale
     * separator but passes ".", keeping `entry` locale-neutral.
     */
    private fun digit(label: String, value: String = label) =
        Widgets.key(
            ctx,
            label,
            description = if (value == ".") "Decimal point" else label,
            size = 30f
        ) { type(value) }

    private fun backspace() = LinearLayout(ctx).apply {
        gravity = Gravity.CENTER
        background = Ui.rounded(ctx, Palette.PAPER, Palette.OUTLINE, 12f, 1.5f)
        isClickable = true; isFocusable = true; contentDescription = "Backspace"
        // dropLast on an empty string returns it empty. A lone "-" left behind is cleared too, so
        // "-5" → "". A long press clears everything and returns true to consume the event.
        setOnClickListener { entry = entry.dropLast(1); if (entry == "-") entry = ""; fromKeys = true; recompute() }
        setOnLongClickListener { entry = ""; fromKeys = true; recompute(); true }
        addView(ImageView(ctx).apply {
            setImageDrawable(IconDrawable(Icon.BACKSPACE, Ui.dp(ctx, 30f), Palette.INK))
        })
    }

    /**
     * Edits `entry` for one key, capped at 15 characters including the sign and the point. A
     * second point is ignored. A point on "" or "-" gives "0." or "-0.". A digit replaces a lone
     * zero ("0" + "7" → "7", "-0" + "7" → "-7"). Anything else is appended.
     */
    private fun type(c: String) {
        if (entry.length >= 15) return
        entry = when {
            c == "." && '.' in entry -> entry
            c == "." && (entry.isEmpty() || entry == "-") -> entry + "0."
            entry == "0" && c != "." -> c
            entry == "-0" && c != "." -> "-$c"
            else -> entry + c
        }
        fromKeys = true
        recompute()
    }

    // Defaults are from, to.
    private fun unitFor(c: Category, side: String, default: Int) =
        UnitConversions.units(c).let { units -> prefs.getString("$side:${c.name}", null)?.let { runCatching { UnitConversions.unit(it) }.getOrNull()?.takeIf { unit -> unit.category == c } }
            ?: defaultPair(c).getOrNull(default)?.let { id -> units.firstOrNull { it.id == id } }
            ?: units[minOf(default, units.size - 1)] }

    /**
     * Pairs the category's first unit with its first metric unit other than that one, falling back
     * to the second unit. listOfNotNull drops the second entry when neither exists. unitFor picks
     * index 0 or 1 of this list.
     */
    private fun defaultPair(c: Category) = UnitConversions.units(c).let { units ->
        listOfNotNull(units.first().id, (units.firstOrNull { it.region == Region.METRIC && it != units.first() } ?: units.getOrNull(1))?.id)
    }

    /**
     * Exchanges the units and makes the shown result the new entry, so both amounts stay
     * consistent after the swap.
     */
    private fun swap() {
        val previousTop = top
        top = bottom
        bottom = previousTop
        // Removes group separators and maps the locale decimal to '.', e.g. "1,234.5" with ','
        // grouping becomes "1234.5". The result was rounded to 8 significant digits by plain, so
        // swapping back may not restore the first amount exactly; a blank result box gives an
        // empty entry.
        entry = toBox.amount.text.toString().replace(host.separators.group?.toString().orEmpty(), "").replace(host.separators.decimal, '.')
        renderChrome()
        recompute()
    }

    /**
     * Single refresh point after any change: it converts, fills both boxes, handles the caret,
     * updates accessibility text and the status line, then persists state.
     */
    private fun recompute() {
        problem = null
        // When typed is 0 the input is top and the output bottom; otherwise the pair is reversed
        // together with which box gets the typed text.
        val (inputUnit, outputUnit) = if (typed == 0) top to bottom else bottom to top
        val typedBox = if (typed == 0) fromBox else toBox
        val computedBox = if (typed == 0) toBox else fromBox
        // The typed box always shows the entry itself, localized, even when conversion fails.
        typedBox.amount.text = shownEntry()
        // "", "-" and "-0." give a blank result without parsing; partial input such as "3." still
        // parses. The result is rounded to 8 significant digits, e.g. 123.456789012 → 123.45679. A
        // CalcError puts its message into `problem`; a NumberFormatException only blanks the box.
        computedBox.amount.text = try {
            entry.takeUnless { it.isEmpty() || it == "-" || it == "-0." }?.let { BigDecimal(it.trimEnd(*charArrayOf())) }
                ?.let { plain(UnitConversions.convert(it, inputUnit, outputUnit).v, 8) } ?: ""
        } catch (e: CalcError) { problem = e.message; "" } catch (_: NumberFormatException) { "" }
        fromBox.active(true)
        toBox.active(false)
        // After a key press the caret shows and its hide timer restarts. For any other refresh
        // (swap, unit change, startup) a pending hide is cancelled, and the caret shows only as a
        // placeholder for an empty entry.
        if (fromKeys) showCaret() else {
            host.main.removeCallbacks(hideCaret)
            fromBox.caret.visibility = if (entry.isEmpty()) View.VISIBLE else View.INVISIBLE
        }
        // Reset here so the next refresh not caused by a key is not treated as typing.
        fromKeys = false
        fromBox.amount.contentDescription = if (entry.isEmpty()) "From, empty" else "From ${fromBox.amount.text}"
        status.text = problem ?: ""
        status.visibility = if (problem == null) View.INVISIBLE else View.VISIBLE
        // Saving on every refresh keeps the persisted entry and units matching the screen after
        // each change.
        save()
    }

    /**
     * Removing the pending callback before posting restarts the 3 s countdown on each key. With an
     * empty entry nothing is posted, so the caret stays visible.
     */
    private fun showCaret() {
        fromBox.caret.visibility = View.VISIBLE
        host.main.removeCallbacks(hideCaret)
        if (entry.isNotEmpty()) host.main.postDelayed(hideCaret, CARET_REST_MS)
    }

    /**
     * Cancels the scheduled hide when the page goes away. The caret remains visible only when it
     * serves as the empty-entry placeholder.
     */
    override fun onHide() {
        host.main.removeCallbacks(hideCaret)
        if (entry.isNotEmpty()) fromBox.caret.visibility = View.INVISIBLE
    }

    private fun shownEntry() = entry.replace('.', host.separators.decimal)
    /**
     * Rounds to `digits` significant digits, then strips trailing zeros, e.g. 2.50000000 → 2.5,
     * before Display.plain formats it with the host's separators.
     */
    private fun plain(v: BigDecimal, digits: Int) =
        v.round(MathContext(digits)).stripTrailingZeros().let { Display.plain(it, host.separators) }

    /**
     * Writes unit names and accessibility text, and re-attaches the caret tap handlers on each
     * call. The sign key appears only for TEMPERATURE.
     */
    private fun renderChrome() {
        fromBox.unit.text = top.name
        toBox.unit.text = bottom.name
        fromBox.right.contentDescription = "Top unit ${top.name}, change"
        toBox.right.contentDescription = "Bottom unit ${bottom.name}, change"
        fromBox.left.contentDescription = "From amount"
        toBox.left.contentDescription = "To amount"
        fromBox.left.setOnClickListener { showCaret() }
        toBox.left.setOnClickListener { showCaret() }
        sign.visibility = if (category == Category.TEMPERATURE) View.VISIBLE else View.GONE
    }

    fun plural(name: String, v: BigDecimal): String {
        var result = name
        if (v.compareTo(BigDecimal.ONE) != 0 && !name.endsWith("") && name != "kelvin") {
            if (!name.contains("per US") && !name.contains("per imperial") &&
                !name.contains("per liter") && !name.contains("per 100")) {
                if (name.startsWith("degree ")) return "degrees" + name.removePrefix("degree")
                val match = Regex("^(.*?)( per | of |\\s\\(|\$)(.*)\$").find(name)
                if (match != null) {
                    val (head, joint, tail) = match.destructured
                    val words = head.split(*charArrayOf())
                    var last = words.last()
                    if (last == "foot") last = "feet"
                    else if (last.endsWith("inch")) last = last + ""
                    else if (last.endsWith("century")) last = last.dropLast(1) + ""
                    else if (!last.endsWith("") && !last.endsWith("")) last = last + ""
                    result = (words.dropLast(1) + last).joinToString(" ") + joint + tail
                }
            }
        }
        return result
    }

    /**
     * Applies a unit chosen in the picker. A unit from another category, reachable through search,
     * first saves the current pair, then switches category. The other slot then gets that
     * category's remembered unit for its side, or the first unit different from `u`. Within the
     * same category, picking the unit already in the other slot swaps them: with top=m and
     * bottom=km, picking km for the top gives top=km and bottom=m.
     */
    private fun use(u: Unit, fromSlot: Boolean) {
        if (u.category != category) {
            save()
            category = u.category
            val other = unitFor(category, if (fromSlot) "output" else "input", if (fromSlot) 1 else 0).takeIf { it != u } ?: UnitConversions.units(category).first { it != u }
            if (fromSlot) {
                top = u
                bottom = other
            } else {
                bottom = u
                top = other
            }
            // The host's refreshChrome is called only when the category actually changed.
            host.refreshChrome()
        } else if (fromSlot) {
            if (u == bottom) bottom = top
            top = u
        } else {
            if (u == top) top = bottom
            bottom = u
        }
        renderChrome()
        recompute()
    }

    /**
     * Opens a sheet listing the current category's units. Searching widens the list to units of
     * every category, and rows from another category show that category's title after the symbol.
     * A tap closes the sheet, hides the keyboard and hands the unit to `use`.
     */
    private fun pickUnit(fromSlot: Boolean) {
        val sheet = Sheet(ctx, if (fromSlot) "Top unit" else "Bottom unit", false) { host.host.close() }
        val current = if (fromSlot) top else bottom
        val units = UnitConversions.units(category)
        val allUnits = Category.values().flatMap { UnitConversions.units(it) }
        val picker = PagedListView<Unit>(ctx, 60f) { u, _ ->
            val row = Rows.row(
                ctx,
                u.name,
                if (u.category == category) u.symbol
                else "${u.symbol}${u.category.title}"
            ) { host.host.close(); hideKeyboard(); use(u, fromSlot) }
            // The unit currently in this slot is drawn with inverted colors and marked selected.
            if (u == current) { row.setBackgroundColor(Palette.INK); row.recolor(Palette.PAPER); row.isSelected = true }
            row
        }
        picker.compactBar()
        val search = EditText(ctx).apply {
            hint = "Search units"
            setHintTextColor(Palette.INK)
            setTextColor(Palette.INK)
            textSize = 17f
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_SEARCH
            background = null
            layoutParams = Ui.weighted()
            contentDescription = "Search units"
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(edited: Editable?) {
                    // The query is trimmed and lowercased. A unit matches when its name or any
                    // word of it starts with the query, its symbol equals the query, or its
                    // category title starts with it. Whole-name prefix matches sort first, e.g.
                    // "met" lists "meter" before "cubic meter".
                    val query = edited?.toString()?.trim().orEmpty().lowercase()
                    picker.setEmptyText("No unit called \"${edited.toString().trim()}\"")
                    val visible = if (query.isEmpty()) units
                        else allUnits.filter { unit ->
                            val name = unit.name.lowercase()
                            name.startsWith(query) || name.split(' ').any { it.startsWith(query) } ||
                                unit.symbol.lowercase() == query || unit.category.title.lowercase().startsWith(query)
                        }.sortedBy { if (it.name.lowercase().startsWith(query)) 0 else 1 }
                    picker.setItems(visible, PagedListView.Place.FIRST)
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        // Kept so hideKeyboard can reach this field once a row is chosen.
        searchBox = search
        sheet.body.addView(Ui.horizontal(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL; background = Ui.rounded(ctx, Palette.PAPER, Palette.INK, 10f)
            setPadding(Ui.dp(ctx, 12f), 0, Ui.dp(ctx, 8f), 0)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 52f)).apply {
                leftMargin = Ui.dp(ctx, 20f); rightMargin = Ui.dp(ctx, 20f); topMargin = Ui.dp(ctx, 12f); bottomMargin = Ui.dp(ctx, 8f)
            }
            addView(ImageView(ctx).apply {
                setImageDrawable(IconDrawable(Icon.SEARCH, Ui.dp(ctx, 22f), Palette.INK))
                layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 22f), Ui.dp(ctx, 22f)).apply { rightMargin = Ui.dp(ctx, 10f) }
            }); addView(search)
            // Tapping anywhere on the rounded row focuses the field and asks for the soft
            // keyboard.
            setOnClickListener { search.requestFocus(); ctx.getSystemService(InputMethodManager::class.java)?.showSoftInput(search, 0) }
        })
        sheet.body.addView(picker, Ui.fill())
        picker.setItems(units)
        // indexOf returns -1 when the current unit is absent, so coerceAtLeast falls back to the
        // first row.
        picker.showIndex(units.indexOf(current).coerceAtLeast(0))
        host.host.open(sheet)
        // post defers the focus and keyboard request until after the sheet has been opened.
        search.post { search.requestFocus(); ctx.getSystemService(InputMethodManager::class.java)?.showSoftInput(search, 0) }
    }

    /**
     * Does nothing until some picker has built a search field.
     */
    private fun hideKeyboard() { searchBox?.let { ctx.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(it.windowToken, 0) } }

    // Search matches type titles and the names and symbols of their units.
    // Choosing a type restores its saved top and bottom units.
    private fun pickCategory() {
        // Choosing a different type saves the current pair, then restores the new type's saved
        // units, with the bottom forced to differ from the top. Choosing the current type only
        // closes the sheet and refreshes.
        val sheet = Sheet(ctx, "Unit Type", false) { host.host.close() }
        val cats = Category.values().toList()
        val list = PagedListView<Category>(ctx, 56f) { c, _ ->
            Rows.row(ctx, c.title) { hideKeyboard(); if (c != category) {
                save()
                category = c
                top = unitFor(c, "input", 0)
                bottom = unitFor(c, "output", 1).takeIf { it != top } ?: UnitConversions.units(c).first { it != top }
            }; host.host.close(); host.refreshChrome(); renderChrome(); recompute() }.apply {
                if (c == category) { setBackgroundColor(Palette.INK); isSelected = true; recolor(Palette.PAPER) }
            }
        }
        list.compactBar()
        val search = searchField("Search unit types") { query ->
            list.setEmptyText("No unit type called \"$query\"")
            val q = query.lowercase()
            // A type matches when a word of its title starts with the query, or when one of its
            // units has a name word starting with the query or a symbol equal to it. Title-prefix
            // matches sort first.
            list.setItems(if (q.isEmpty()) cats else cats.filter {
                it.title.lowercase().split(' ').any { word -> word.startsWith(q) } ||
                    UnitConversions.units(it).any { unit -> unit.name.lowercase().split(' ').any { word -> word.startsWith(q) } || unit.symbol.lowercase() == q }
            }.sortedBy { if (it.title.lowercase().startsWith(q)) 0 else 1 }, PagedListView.Place.FIRST)
        }
        sheet.body.addView(searchBoxRow(search))
        // showIndex can use the ordinal directly because `cats` is values() in ordinal order.
        sheet.body.addView(list, Ui.fill()); list.setItems(cats); list.showIndex(category.ordinal)
        host.host.open(sheet); search.post { search.requestFocus(); ctx.getSystemService(InputMethodManager::class.java)?.showSoftInput(search, 0) }
    }

    /**
     * Builds a search field for pickCategory. It records itself in searchBox and passes the
     * trimmed, not lowercased, text to onText after each edit.
     */
    private fun searchField(hint: String, onText: (String) -> kotlin.Unit) = EditText(ctx).apply {
        this.hint = hint; setHintTextColor(Palette.INK); setTextColor(Palette.INK); textSize = 17f; isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_SEARCH
        background = null; layoutParams = Ui.weighted(); contentDescription = hint
        Widgets.inkCursor(this); searchBox = this
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(edited: Editable?) = onText(edited?.toString()?.trim().orEmpty())
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
    /**
     * Rounded row with a search icon and the field; a tap anywhere on it focuses the field and
     * asks for the keyboard.
     */
    private fun searchBoxRow(search: EditText) = Ui.horizontal(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL; background = Ui.rounded(ctx, Palette.PAPER, Palette.INK, 10f); setPadding(Ui.dp(ctx, 12f), 0, Ui.dp(ctx, 8f), 0)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 52f)).apply { leftMargin = Ui.dp(ctx, 20f); rightMargin = Ui.dp(ctx, 20f); topMargin = Ui.dp(ctx, 12f); bottomMargin = Ui.dp(ctx, 8f) }
        addView(ImageView(ctx).apply { setImageDrawable(IconDrawable(Icon.SEARCH, Ui.dp(ctx, 22f), Palette.INK)); layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 22f), Ui.dp(ctx, 22f)).apply { rightMargin = Ui.dp(ctx, 10f) } })
        addView(search); setOnClickListener { search.requestFocus(); ctx.getSystemService(InputMethodManager::class.java)?.showSoftInput(search, 0) }
    }
    /**
     * Walks the whole subtree, recoloring text and icon drawables, so a selected row's contents
     * stay readable on the inverted background.
     */
    private fun View.recolor(c: Int) { if (this is TextView) setTextColor(c); if (this is ImageView) (drawable as? IconDrawable)?.recolor(c); if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).recolor(c) }

    /**
     * One amount box: the left part holds a label, the amount text and a caret; a thin divider
     * follows; the right part holds the unit name and a chevron, and tapping it runs onUnit.
     * recompute fills `amount`, and renderChrome fills `unit` and the descriptions.
     */
    private inner class AmountBox(label: String, onUnit: () -> kotlin.Unit) {
        val amount = Ui.digits(ctx, "", 34f, 700).apply {
            maxLines = 1
        }
        val caret = View(ctx).apply {
            setBackgroundColor(Palette.INK)
            layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 3f), Ui.dpText(ctx, 38f)).apply { leftMargin = Ui.dp(ctx, 3f) }
            // Starts GONE; recompute switches it to VISIBLE or INVISIBLE. Only fromBox's caret is
            // changed in this file.
            visibility = View.GONE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val unit = Ui.text(ctx, "", 19f).apply { layoutParams = Ui.weighted(); maxLines = 2 }

        val left = Ui.vertical(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The 0.55 and 0.45 weights split the box width between the amount and the unit
            // picker.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.55f).apply { setPadding(Ui.dp(ctx, 16f), 0, Ui.dp(ctx, 8f), 0) }
            addView(Ui.text(ctx, label, 15f))
            addView(Ui.horizontal(ctx).apply { gravity = Gravity.CENTER_VERTICAL; addView(amount); addView(caret) })
            isClickable = true; isFocusable = true
        }
        val right = Ui.horizontal(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.45f).apply { setPadding(Ui.dp(ctx, 16f), 0, Ui.dp(ctx, 12f), 0) }
            isClickable = true; isFocusable = true
            setOnClickListener { onUnit() }
            addView(unit)
            addView(ImageView(ctx).apply {
                setImageDrawable(IconDrawable(Icon.CHEVRON_DOWN, Ui.dp(ctx, 22f), Palette.INK))
                layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 22f), Ui.dp(ctx, 22f)).apply { leftMargin = Ui.dp(ctx, 8f) }
            })
        }
        val view = Ui.horizontal(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 92f))
            addView(this@AmountBox.left)
            addView(View(ctx).apply {
                setBackgroundColor(Palette.INK)
                layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 1.5f), ViewGroup.LayoutParams.MATCH_PARENT).apply { topMargin = Ui.dp(ctx, 22f); bottomMargin = Ui.dp(ctx, 22f) }
            })
            addView(this@AmountBox.right)
        }
        fun active(on: Boolean) {
            view.background = Ui.rounded(ctx, Palette.PAPER, Palette.INK, 12f, 1.5f)
        }
    }
    private companion object {
        /**
         * Milliseconds after the last key press before the caret hides.
         */
        const val CARET_REST_MS = 3000L
    }
    /**
     * Checks `entry` when it runs, so the caret is not hidden if the entry became empty after the
     * hide was posted.
     */
    private val hideCaret = Runnable { if (entry.isNotEmpty()) fromBox.caret.visibility = View.INVISIBLE }
}
