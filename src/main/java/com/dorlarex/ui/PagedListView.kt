package com.dorlarex.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/**
 * Shows [items][setItems] a page at a time, as many rows of [rowDp] as fit its height, with a bar
 * below: Previous, "page N of M", Next.
 */
class PagedListView<T>(ctx: Context, private val rowDp: Float, private val bind: (T, Int) -> View) : LinearLayout(ctx) {

    enum class Place { KEEP, FIRST }

    private var items: List<T> = emptyList()
    /** The first item of the page shown; the page follows from it whatever the page size. */
    private var anchor = 0
    private var perPage = DEFAULT_ROWS

    private val rows = object : LinearLayout(ctx) {
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            val fit = maxOf(1, h / Ui.dp(ctx, rowDp))
            // Rows are rebuilt after this layout pass, not during it.
            if (fit != perPage) { perPage = fit; post { render() } }
        }
    }.apply { orientation = VERTICAL }
    private val empty = Ui.text(ctx, "", 17f).apply {
        setPadding(Ui.dp(ctx, 20f), Ui.dp(ctx, 16f), Ui.dp(ctx, 20f), 0)
    }
    private val previous = barButton("Previous") { turn(-1) }
    private val next = barButton("Next") { turn(+1) }
    private val pageLine = Ui.text(ctx, "", 15f).apply { gravity = Gravity.CENTER; layoutParams = Ui.weighted() }
    private val bar = Ui.horizontal(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 56f))
        addView(previous); addView(pageLine); addView(next)
    }

    init {
        orientation = VERTICAL
        addView(rows, Ui.fill())
        addView(Ui.hairline(ctx))
        addView(bar)
    }

    private fun barButton(label: String, onClick: () -> Unit) = Ui.text(context, label, 16f, 700).apply {
        gravity = Gravity.CENTER
        setPadding(Ui.dp(context, 20f), 0, Ui.dp(context, 20f), 0)
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    /** A smaller bar, for lists inside sheets. */
    fun compactBar() {
        bar.layoutParams.height = Ui.dpText(context, 44f)
        listOf(previous, next, pageLine).forEach { it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f) }
    }

    fun setItems(items: List<T>, place: Place = Place.KEEP) {
        this.items = items
        if (place == Place.FIRST) anchor = 0
        render()
    }

    fun setEmptyText(text: String) {
        empty.text = text
    }

    /** Turns to the page that holds item [i]. */
    fun showIndex(i: Int) {
        anchor = i
        render()
    }

    private fun pages() = maxOf(1, (items.size + perPage - 1) / perPage)

    private fun page() = (anchor / perPage).coerceIn(0, pages() - 1)

    private fun turn(by: Int) {
        anchor = (page() + by).coerceIn(0, pages() - 1) * perPage
        render()
    }

    private fun render() {
        rows.removeAllViews()
        if (items.isEmpty()) rows.addView(empty)
        val first = page() * perPage
        for (i in first until minOf(items.size, first + perPage)) {
            rows.addView(bind(items[i], i), LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, rowDp)))
        }
        pageLine.text = "page ${page() + 1} of ${pages()}"
        previous.visibility = if (page() > 0) View.VISIBLE else View.INVISIBLE
        next.visibility = if (page() < pages() - 1) View.VISIBLE else View.INVISIBLE
    }

    private companion object {
        /** Rows per page until the first layout tells how many fit. */
        const val DEFAULT_ROWS = 6
    }
}
