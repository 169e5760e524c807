package com.dorlarex.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View

/** The app's colours: ink on paper, with a mid grey for outlines and disabled controls. */
object Palette {
    const val INK: Int = 0xFF141414.toInt()
    const val PAPER: Int = 0xFFFFFFFF.toInt()
    const val OUTLINE: Int = 0xFF8C8C8C.toInt()

    /** The window background and the system bars in paper, with dark bar icons. */
    @Suppress("DEPRECATION")
    fun apply(activity: Activity) {
        val window = activity.window
        window.setBackgroundDrawable(ColorDrawable(PAPER))
        window.statusBarColor = PAPER
        window.navigationBarColor = PAPER
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    }
}
