/*
 * Runs the currency page against a local EcbServer started for each test and stopped in @After.
 * Tapping "Update rates" starts a fetch off the main thread. update() waits for rates.updating to
 * clear, and the chart tests wait for rates.gettingHistory, while Screens.waitFor keeps the main
 * looper running so that results reach the views. The amount fields are the page's EditTexts in
 * tree order, from then to, and typing in one fills the other. The fixed screen qualifier gives
 * views real sizes, so the chart can be drawn and touched.
 */
package com.dorlarex.calculator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import com.dorlarex.calculator.Screens.byDescription
import com.dorlarex.calculator.Screens.byText
import com.dorlarex.calculator.Screens.says
import com.dorlarex.calculator.Screens.sheetTexts
import com.dorlarex.calculator.Screens.tap
import com.dorlarex.calculator.Screens.tapText
import com.dorlarex.calculator.Screens.texts
import com.dorlarex.calculator.Screens.views
import com.dorlarex.calculator.core.FxMath
import com.dorlarex.calculator.core.ManualRate
import com.dorlarex.calculator.core.RateSnapshot
import ecb.EcbServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.math.BigDecimal
import java.time.LocalDate

/** The currency page against the running ECB stand-in (GUIDE jobs 11 to 16 and 21). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class CurrencyPageTest {

    /**
     * Field initializers run in order, so the server is listening before the activity launches in
     * the next field.
     */
    private val ecb = EcbServer().start()
    private val controller = Screens.launch()
    private val app get() = controller.get()

    @After
    fun stop() = ecb.stop()

    /**
     * Going to Calculator and back reopens the page, which is when the page decides whether to
     * update on its own.
     */
    private fun open() {
        app.tap("Calculator")
        app.tap("Currency")
    }

    private fun update() {
        app.tapText("Update rates")
        Screens.waitFor { !app.rates.updating }
    }

    /**
     * In tree order the first field is from and the second is to, which the destructuring in the
     * tests relies on.
     */
    private fun fields() = views(app.window.decorView).filterIsInstance<EditText>()
    private fun chart() = views(app.window.decorView).filterIsInstance<RateChart>().single()

    private fun type(field: EditText, text: String) {
        // Focusing first makes the page treat this field as the source and write the other one.
        field.requestFocus()
        field.setText(text)
        Screens.settle()
    }

    @Test
    fun updateThenConvertEitherWayAndSwap() {
        open()
        assertTrue(app.texts().contains("No rates yet. Tap Update rates."))
        update()
        assertTrue(app.texts().containsAll(listOf("1 US Dollar equals", "1.07 Euro",
            "Fri 11 Dec 2026 · European Central Bank")))
        val (from, to) = fields()
        type(from, "100")
        // 100 in from gives 107.24, while the rate line shows the rounded 1.07.
        assertEquals("107.24", to.text.toString())
        type(to, "50")
        // Typing 50 in to works backwards and gives 46.62 in from.
        assertEquals("46.62", from.text.toString())
        // Swap exchanges the codes and the amounts, so from now holds 50 and the rate line reads
        // the other way.
        app.tap("Swap currencies")
        assertEquals("50", from.text.toString())
        assertEquals("46.62", to.text.toString())
        assertTrue(app.texts().containsAll(listOf("1 Euro equals", "0.93 US Dollar")))
    }

    @Test
    fun updatesOnOpeningOnlyOnWifiWithTheSettingOnAndNoRecentSuccess() {
        open()
        // With no Wi-Fi, opening does not update.
        assertFalse(app.rates.updating)
        Screens.wifi(app)
        app.rates.autoUpdate = false
        open()
        // With Wi-Fi but the setting off, opening still does not update.
        assertFalse(app.rates.updating)
        app.rates.autoUpdate = true
        open()
        assertTrue(app.rates.updating)
        Screens.waitFor { !app.rates.updating }
        assertTrue(app.texts().contains("1.07 Euro"))
        open()
        // Right after a successful update, opening again does not start another.
        assertFalse(app.rates.updating)
    }

    @Test
    fun aFailedUpdateSaysSoAndKeepsTheSavedRates() {
        // With the server down and nothing saved, the message points to Wi-Fi.
        ecb.stop()
        open()
        update()
        assertTrue(app.says("Could not get the rates. Check Wi-Fi and try again."))
        ecb.start()
        update()
        ecb.stop()
        update()
        // After one success, a later failure gets a different message, and the saved rates stay on
        // screen.
        assertTrue(app.says("Could not update. Showing the saved rates."))
        assertTrue(app.texts().contains("1.07 Euro"))
    }

    @Test
    fun storedRatesAndHistorySurviveARestart() {
        open()
        update()
        ecb.stop()
        // The recreated page loads the rates and history from storage while the server is down;
        // history loads later, hence the wait.
        val again = controller.recreate().get()
        Screens.waitFor { again.rates.history != null }
        assertTrue(again.texts().containsAll(listOf("1.07 Euro", "Fri 11 Dec 2026 · European Central Bank")))
        val chart = views(again.window.decorView).filterIsInstance<RateChart>().single()
        assertEquals(LocalDate.of(2026, 12, 11), chart.points.last().first)
        // Each chart point pairs a date with a value; the last point is the feed's latest day, and
        // there are more than 15 points.
        assertTrue(chart.points.size > 15)
    }

    @Test
    fun pickerSearchesByCodeNameOrWordAndSetsThatSide() {
        open()
        update()
        app.tap("From currency USD, change")
        // The current currency's row is selected, reached as the name text's grandparent.
        assertTrue(app.byText("US Dollar").let { (it.parent.parent as android.view.View).isSelected })
        val search = app.byDescription("Search currencies") as EditText
        search.setText("jp")
        // Skipping the sheet's first three texts, the first match for "jp" is listed by name then
        // code; US Dollar is filtered out.
        assertEquals(listOf("Japanese Yen", "JPY"), app.sheetTexts().drop(3).take(2))
        assertFalse(app.sheetTexts().contains("US Dollar"))
        search.setText("franc")
        assertTrue(app.sheetTexts().contains("Swiss Franc"))
        search.setText("xyz")
        // With no match, the sheet shows the query in quotes.
        assertTrue(app.sheetTexts().contains("No currency called \"xyz\""))
        search.setText("pound")
        app.tapText("British Pound")
        // Picking a currency closes the sheet and sets the side that opened it.
        assertFalse(app.host.isOpen)
        assertTrue(app.texts().containsAll(listOf("1 British Pound equals", "British Pound")))
    }

    @Test
    fun longRangesFetchTheFullHistoryAndATapRetries() {
        open()
        update()
        ecb.stop()
        // 1Y needs older rates than the update stored, so a fetch starts; with the server down it
        // fails with a hint to retry.
        app.byDescription("Chart 1Y").performClick()
        assertEquals("Getting rates back to 1999", chart().message)
        Screens.waitFor { !app.rates.gettingHistory }
        assertEquals("Could not get older rates. Tap 1Y to try again.", chart().message)
        ecb.start()
        // The chosen range's description ends with ", chosen"; tapping it again retries, and
        // success clears the message.
        app.tap("Chart 1Y, chosen")
        Screens.waitFor { !app.rates.gettingHistory }
        assertEquals("", chart().message)
        val points = chart().points
        // A year back from the last day: the stand-in's monthly rows start on 1 January.
        assertEquals(LocalDate.of(2026, 1, 1), points.first().first)
        app.tap("Chart Max")
        // Max is checked without waiting, so it uses the full history already fetched for 1Y.
        assertEquals(LocalDate.of(1999, 1, 1), chart().points.first().first)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun touchingTheChartPicksTheNearestDay() {
        open()
        update()
        val chart = chart()
        // The chart is drawn into an off-screen bitmap with native graphics before it is touched.
        chart.draw(Canvas(Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)))
        fun touch(x: Float) {
            val t = SystemClock.uptimeMillis()
            // Only a down event is sent, at mid height; picked becomes the index nearest x, so the
            // right edge gives the last point and the left edge 0.
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, chart.height / 2f, 0))
        }
        touch(chart.width.toFloat())
        assertEquals(chart.points.size - 1, chart.picked)
        assertTrue(chart.contentDescription.endsWith("on Fri 11 Dec 2026"))
        touch(0f)
        assertEquals(0, chart.picked)
        // In a chart narrower than the read-out box, the box starts at the left edge.
        chart.layout(0, 0, 150, chart.height)
        chart.draw(Canvas(Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun staleRatesMissingCodesAndRejectedAmountsAreSaid() {
        // A stored code that the feed lacks.
        controller.pause().stop()
        RuntimeEnvironment.getApplication().getSharedPreferences("currency", 0).edit().putString("to", "NOK").commit()
        val app = Screens.launch().get()
        app.tap("Currency")
        app.tapText("Update rates")
        Screens.waitFor { !app.rates.updating }
        assertTrue(app.says("No rate for NOK"))
        // saveForTest stores a snapshot eight days old that includes NOK, so reopening shows the
        // week-old warning.
        app.rates.saveForTest(RateSnapshot(LocalDate.now().minusDays(8), mapOf("USD" to BigDecimal("1.1"), "NOK" to BigDecimal("11")), 0L))
        app.tap("Calculator")
        app.tap("Currency")
        assertTrue(app.says("These rates are over a week old"))
        val from = views(app.window.decorView).filterIsInstance<EditText>().first()
        from.setText("1.2.3")
        Screens.settle()
        // An amount with two dots is refused with a message naming the fault.
        assertTrue(app.says("Unclear number 1.2.3: more than one ."))
    }

    @Test
    fun manualRatesAreStoredEitherWayRound() {
        val repo = app.rates
        // A manual USD→EUR rate of 0.9 is found under the reversed pair too, and both codes count
        // as manual.
        val rate = ManualRate("USD", "EUR", BigDecimal("0.9"), LocalDate.of(2026, 12, 1))
        repo.setManual(rate)
        assertEquals(rate, repo.manual("EUR", "USD"))
        assertEquals(setOf("USD", "EUR"), repo.manualCodes())
        assertEquals(BigDecimal("9.00"), FxMath.convertManual(BigDecimal.TEN, "USD", "EUR", rate).gross)
        val back = FxMath.convertManual(BigDecimal.TEN, "EUR", "USD", rate)
        // 10 EUR back to USD is 10 ÷ 0.9 = 11.111…, rounded to 11.11 and flagged as manual.
        assertEquals(BigDecimal("11.11"), back.gross)
        assertTrue(back.manual)
        // Removing it by the reversed pair removes the stored rate as well.
        repo.removeManual("EUR", "USD")
        assertNull(repo.manual("USD", "EUR"))
        assertEquals(emptySet<String>(), repo.manualCodes())
    }
}
