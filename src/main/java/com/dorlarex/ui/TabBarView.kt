package com.dorlarex.ui

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** The bottom tabs; the chosen one is inverted and selected, and a tap reports its index. */
class TabBarView(ctx: Context) : LinearLayout(ctx) {

    data class Tab(val label: String, val icon: Icon)

    private var onSelect: (Int) -> Unit = {}

    init {
        orientation = HORIZONTAL
    }

    fun setTabs(tabs: List<Tab>, selected: Int) {
        removeAllViews()
        tabs.forEachIndexed { i, tab ->
            addView(Ui.vertical(context).apply {
                gravity = Gravity.CENTER
                setPadding(0, Ui.dp(context, 8f), 0, Ui.dp(context, 8f))
                layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                contentDescription = tab.label
                isClickable = true
                isFocusable = true
                setOnClickListener { onSelect(i) }
                addView(ImageView(context).apply {
                    setImageDrawable(IconDrawable(tab.icon, Ui.dp(context, 24f), Palette.INK))
                })
                addView(Ui.text(context, tab.label, 14f, 500).apply { gravity = Gravity.CENTER })
            })
        }
        select(selected)
    }

    fun select(index: Int) {
        for (i in 0 until childCount) {
            val tab = getChildAt(i) as LinearLayout
            val on = i == index
            val ink = if (on) Palette.PAPER else Palette.INK
            tab.isSelected = on
            tab.setBackgroundColor(if (on) Palette.INK else Palette.PAPER)
            ((tab.getChildAt(0) as ImageView).drawable as IconDrawable).recolor(ink)
            (tab.getChildAt(1) as TextView).setTextColor(ink)
        }
    }

    fun setOnSelect(listener: (Int) -> Unit) {
        onSelect = listener
    }
}
