package com.dorlarex.calculator

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.dorlarex.calculator.core.Separators
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Ui

/** The calculator's own controls: keys, key grids, paragraphs and amount fields. */
object Widgets {

    /** An outlined key; an accent key is ink with paper text. */
    fun key(
        ctx: Context, label: String, description: String = label, accent: Boolean = false, size: Float = 24f,
        onClick: () -> Unit,
    ) = Ui.text(ctx, label, size, 500, if (accent) Palette.PAPER else Palette.INK).apply {
        gravity = Gravity.CENTER
        maxLines = 1
        background = Ui.rounded(ctx, if (accent) Palette.INK else Palette.PAPER,
            if (accent) Palette.INK else Palette.OUTLINE, 12f)
        contentDescription = description
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    /** Rows of equal-width, equal-height cells, [gapDp] apart. */
    fun grid(ctx: Context, rows: List<List<View>>, gapDp: Float = 8f) = Ui.vertical(ctx).apply {
        val gap = Ui.dp(ctx, gapDp)
        rows.forEachIndexed { r, cells ->
            addView(Ui.horizontal(ctx).apply {
                cells.forEachIndexed { c, cell ->
                    addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                        if (c > 0) leftMargin = gap
                    })
                }
            }, Ui.fill().apply {
                if (r > 0) topMargin = gap
            })
        }
    }

    /** A wrapping paragraph with 20 dp side padding. */
    fun para(ctx: Context, text: String, sp: Float, weight: Int = 400) = Ui.text(ctx, text, sp, weight).apply {
        setPadding(Ui.dp(ctx, 20f), Ui.dp(ctx, 6f), Ui.dp(ctx, 20f), Ui.dp(ctx, 6f))
    }

    /** A single-line amount field with the number keyboard, that also takes the locale's decimal
     *  and grouping marks and a minus; [onChange] runs after every change. */
    fun amountField(ctx: Context, sp: Float, hint: String, onChange: () -> Unit) = EditText(ctx).apply {
        val marks = Separators.of(ctx.resources.configuration.locales[0])
        isSingleLine = true
        this.hint = hint
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(Palette.INK)
        setHintTextColor(Palette.OUTLINE)
        typeface = Ui.REGULAR
        keyListener = DigitsKeyListener.getInstance("0123456789-.," + marks.decimal + (marks.group ?: ""))
        // Raw, so the number keyboard shows while the key listener above still takes the marks.
        setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED)
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = onChange()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /** An ink caret. */
    fun inkCursor(field: EditText) {
        field.textCursorDrawable = GradientDrawable().apply {
            setColor(Palette.INK)
            setSize(Ui.dp(field.context, 2f), 0)
        }
    }
}
