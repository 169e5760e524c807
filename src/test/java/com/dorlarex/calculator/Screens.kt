package com.dorlarex.calculator

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Helpers shared by the tests and the launcher: start, wait, find and read views. */
object Screens {

    fun launch(): ActivityController<CalculatorActivity> =
        Robolectric.buildActivity(CalculatorActivity::class.java).setup().also { settle() }

    /** Runs what is due on the main looper, frames included. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Waits for work on another thread until [done], running the main looper meanwhile. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        settle()
    }

    fun wifi(ctx: Context) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun Activity.root(): View = window.decorView

    fun Activity.byDescription(d: String): View =
        views(root()).last { it.contentDescription?.toString() == d && it.isShown }

    fun Activity.byText(t: String): TextView =
        views(root()).filterIsInstance<TextView>().last { it.text.toString() == t && it.isShown }

    fun Activity.texts(): List<String> =
        views(root()).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    /** Whether a line of some text on screen reads [line]. */
    fun Activity.says(line: String) = texts().any { it.split('\n').contains(line) }

    /** The texts of the top sheet. */
    fun CalculatorActivity.sheetTexts(): List<String> =
        views(host.getChildAt(host.childCount - 1)).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun Activity.tap(d: String) {
        byDescription(d).performClick()
        settle()
    }

    /** Taps the text, as a finger would: the nearest clickable view around it takes the tap. */
    fun Activity.tapText(t: String) {
        var v: View = byText(t)
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        settle()
    }
}
