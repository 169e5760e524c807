package com.dorlarex.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/** The current page's actions as a row of labelled buttons; shown only while it holds one. */
class ActionRow(ctx: Context) : LinearLayout(ctx) {

    data class Action(
        val label: String,
        val accent: Boolean = false,
        val icon: Icon? = null,
        val enabled: Boolean = true,
        val run: () -> Unit,
    )

    init {
        orientation = HORIZONTAL
        setPadding(Ui.dp(ctx, 20f), Ui.dp(ctx, 8f), Ui.dp(ctx, 20f), Ui.dp(ctx, 8f))
    }

    /** Replaces the buttons. Accent: ink fill; not enabled: outline grey and not clickable. */
    fun set(vararg actions: Action) {
        removeAllViews()
        actions.forEachIndexed { i, a ->
            val ink = when {
                !a.enabled -> Palette.OUTLINE
                a.accent -> Palette.PAPER
                else -> Palette.INK
            }
            addView(Ui.text(context, a.label, 17f, 700, ink).apply {
                gravity = Gravity.CENTER
                minHeight = Ui.dpText(context, 48f)
                background = Ui.rounded(context, if (a.accent && a.enabled) Palette.INK else Palette.PAPER,
                    if (a.enabled) Palette.INK else Palette.OUTLINE, 10f)
                a.icon?.let { icon ->
                    val size = Ui.dp(context, 20f)
                    setCompoundDrawables(IconDrawable(icon, size, ink).apply { setBounds(0, 0, size, size) }, null, null, null)
                    compoundDrawablePadding = Ui.dp(context, 8f)
                }
                layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (i > 0) leftMargin = Ui.dp(context, 8f)
                }
                isEnabled = a.enabled
                isClickable = a.enabled
                isFocusable = a.enabled
                if (a.enabled) setOnClickListener { a.run() }
            })
        }
        visibility = if (actions.isEmpty()) View.GONE else View.VISIBLE
    }
}
