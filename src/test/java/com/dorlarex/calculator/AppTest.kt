/*
 * Drives CalculatorActivity under Robolectric to check app-wide behaviour: which tab opens first
 * and whether a tab tap is remembered, the Settings sheet with its stored auto-update switch, the
 * order in which back closes things, and the document-picker callback. Each test starts the
 * activity through Screens.launch and acts through the Screens helpers, which find views by
 * content description. State is read straight from the activity's fields such as header, host and
 * rates. Recreating the controller shows that the state comes from storage or reaches the new
 * instance, not from the old views.
 */
package com.dorlarex.calculator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.dorlarex.calculator.Screens.byDescription
import com.dorlarex.calculator.Screens.tap
import com.dorlarex.calculator.Screens.texts
import com.dorlarex.ui.Rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start and chrome: tabs, the Settings sheet, back, and writing a file (GUIDE jobs 1 to 3). */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * The title is the header's first child read as a TextView, so this depends on that child
     * order.
     */
    private fun title(app: CalculatorActivity) = (app.header.getChildAt(0) as TextView).text.toString()

    @Test
    fun startsOnTheStoredTabClampedAndRemembersATabTap() {
        // Stores tab index 5 before launch; with three tabs the expected "Units" title shows the
        // index is clamped to the last tab.
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("CalculatorActivity", Context.MODE_PRIVATE).edit().putInt("tab", 5).commit()
        val controller = Screens.launch()
        var app = controller.get()
        assertEquals("Units", title(app))
        assertTrue(app.byDescription("Settings").isShown)
        for (tab in listOf("Calculator", "Currency", "Units")) assertTrue(app.byDescription(tab).isShown)
        app.tap("Currency")
        assertEquals("Currency", title(app))
        assertTrue(app.byDescription("Currency").isSelected)
        // recreate() builds a new activity, so the Currency title afterwards must come from the
        // stored tab; settle runs the new instance's posted work first.
        app = controller.recreate().get()
        Screens.settle()
        assertEquals("Currency", title(app))
    }

    @Test
    fun settingsStoresTheSwitchShowsAboutAndBackClosesItFirst() {
        val app = Screens.launch().get()
        assertTrue(app.rates.autoUpdate)
        app.tap("Settings")
        val toggle = app.byDescription("Update rates when opened") as Rows.Toggle
        assertEquals("On", toggle.text)
        (toggle.parent as android.view.View).performClick()
        assertFalse(app.rates.autoUpdate)
        assertEquals("Off", toggle.text)
        assertTrue(app.texts().contains(app.getString(R.string.app_name)))
        assertEquals("Calculator", app.getString(R.string.app_name))
        assertTrue(app.texts().contains("Version 1.0"))

        // With the sheet open, the first back press only closes it (host.isOpen false) and the
        // activity keeps running.
        @Suppress("DEPRECATION") app.onBackPressed()
        assertFalse(app.host.isOpen)
        assertFalse(app.isFinishing)
        // Opened again, the switch starts from the stored setting.
        app.tap("Settings")
        assertEquals("Off", (app.byDescription("Update rates when opened") as TextView).text)
        @Suppress("DEPRECATION") app.onBackPressed()
        // The first of these two presses closes the reopened sheet, and only the second finishes
        // the activity.
        @Suppress("DEPRECATION") app.onBackPressed()
        assertTrue(app.isFinishing)
    }

    @Test
    fun createDocumentWritesToTheChosenUriAndNeverOnCancel() {
        val controller = Screens.launch()
        val app = controller.get()
        val chosen = Uri.parse("content://documents/tape.txt")
        val written = ArrayList<Uri>()
        app.createDocument("tape.txt", "text/plain") { written += it }
        // Robolectric records the started picker, so its intent can be checked for the
        // create-document action and the suggested title.
        val picker = shadowOf(app).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("tape.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        // An OK result carrying the URI as data calls the callback once with that URI.
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(chosen))
        assertEquals(listOf(chosen), written)

        app.createDocument("tape.txt", "text/plain") { written += it }
        // A cancelled result with no data leaves written unchanged, so the callback was not
        // called.
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(chosen), written)

        // Recreated while the picker is open, the new instance still writes the file.
        app.createDocument("tape.txt", "text/plain") { written += it }
        // The request intent is kept before recreating so the result can be delivered to the new
        // instance.
        val request = shadowOf(app).nextStartedActivityForResult.intent
        val again = controller.recreate().get()
        shadowOf(again).receiveResult(request, Activity.RESULT_OK, Intent().setData(chosen))
        // The second URI in written shows the callback still runs when the result reaches the
        // recreated activity.
        assertEquals(listOf(chosen, chosen), written)
    }
}
