package com.dorlarex.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * A panel on paper over the whole content: a header row with the title and a Close button that
 * calls [onClose], then [body] — in a ScrollView when [scrolls], else filling the rest.
 */
open class Sheet(ctx: Context, title: String, scrolls: Boolean = true, onClose: () -> Unit) : LinearLayout(ctx) {

    val body: LinearLayout = Ui.vertical(ctx)

    init {
        orientation = VERTICAL
        setBackgroundColor(Palette.PAPER)
        // Touches stop here instead of reaching the content underneath.
        isClickable = true
        addView(Ui.horizontal(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = Ui.dpText(ctx, 56f)
            setPadding(Ui.dp(ctx, 20f), 0, Ui.dp(ctx, 8f), 0)
            addView(Ui.text(ctx, title, 22f, 700).apply {
                layoutParams = Ui.weighted()
                isAccessibilityHeading = true
            })
            addView(Ui.text(ctx, "Close", 17f, 700).apply {
                gravity = Gravity.CENTER
                setPadding(Ui.dp(ctx, 12f), Ui.dp(ctx, 10f), Ui.dp(ctx, 12f), Ui.dp(ctx, 10f))
                isClickable = true
                isFocusable = true
                setOnClickListener { onClose() }
            })
        })
        addView(Ui.hairline(ctx))
        if (scrolls) {
            addView(ScrollView(ctx).apply { addView(body, Ui.matchWrap()) }, Ui.fill())
        } else {
            addView(body, Ui.fill())
        }
    }

    fun row(title: String, subtitle: String? = null, trailing: View? = null, onClick: () -> Unit) {
        body.addView(Rows.row(context, title, subtitle, trailing, onClick))
    }
}
