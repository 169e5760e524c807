package com.dorlarex.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout

/** The title on the left and the current actions on the right, in the order added. */
class HeaderView(ctx: Context) : LinearLayout(ctx) {

    private val title = Ui.text(ctx, "", 22f, 700).apply {
        layoutParams = Ui.weighted()
        maxLines = 1
        isAccessibilityHeading = true
    }
    private val actions = Ui.horizontal(ctx).apply { gravity = Gravity.CENTER_VERTICAL }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = Ui.dpText(ctx, 56f)
        setPadding(Ui.dp(ctx, 20f), 0, Ui.dp(ctx, 8f), 0)
        addView(title)
        addView(actions)
    }

    fun setTitle(text: String) {
        title.text = text
    }

    fun addIcon(icon: Icon, description: String, onClick: () -> Unit) {
        actions.addView(Ui.iconButton(context, icon, description, onClick))
    }

    /** A text button; [on] shows it chosen, ink with paper text, and selected. */
    fun addText(label: String, on: Boolean = false, onClick: () -> Unit) {
        actions.addView(Ui.text(context, label, 16f, 700, if (on) Palette.PAPER else Palette.INK).apply {
            gravity = Gravity.CENTER
            background = Ui.rounded(context, if (on) Palette.INK else Palette.PAPER, Palette.INK, 10f)
            setPadding(Ui.dp(context, 12f), Ui.dp(context, 6f), Ui.dp(context, 12f), Ui.dp(context, 6f))
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                rightMargin = Ui.dp(context, 6f)
            }
            isSelected = on
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        })
    }

    fun clearActions() = actions.removeAllViews()
}
