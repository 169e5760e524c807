package com.dorlarex.ui

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

/** The activity's content view: the content, with any open sheets laid over it, newest on top. */
class SheetHost(activity: Activity) : FrameLayout(activity) {

    private val sheets = ArrayList<Sheet>()
    private var onTopChanged: () -> Unit = {}

    val isOpen: Boolean get() = sheets.isNotEmpty()

    fun setContent(view: View) {
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun open(sheet: Sheet) {
        sheets += sheet
        addView(sheet, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        onTopChanged()
    }

    /** Removes the top sheet. */
    fun close() {
        val top = sheets.removeLastOrNull() ?: return
        removeView(top)
        onTopChanged()
    }

    fun closeAll() {
        while (isOpen) close()
    }

    /** Closes the top sheet and returns true, or returns false when none is open. */
    fun onBack(): Boolean {
        if (!isOpen) return false
        close()
        return true
    }

    /** Called after every open and close. */
    fun setOnTopChanged(listener: () -> Unit) {
        onTopChanged = listener
    }
}
