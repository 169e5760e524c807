/*
 * Drives the units page through its keypad and pickers. The app getter switches to the Units tab
 * whenever the current page is not a UnitsPage, so every test starts there. Amounts are read from
 * the boxes described "From amount" and "To amount" at fixed child positions. category() opens the
 * category sheet from the header, searches, and taps the match. The default pair is inch to
 * millimetre.
 */
package com.dorlarex.calculator

import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dorlarex.calculator.Screens.byDescription
import com.dorlarex.calculator.Screens.sheetTexts
import com.dorlarex.calculator.Screens.tap
import com.dorlarex.calculator.Screens.tapText
import com.dorlarex.calculator.Screens.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The units page through the activity (GUIDE jobs 17 to 19). */
@RunWith(RobolectricTestRunner::class)
class UnitsPageTest {

    private val controller = Screens.launch()
    /**
     * The page check runs on each access, so a test never acts on another tab.
     */
    private val app get() = controller.get().also { if (it.page() !is UnitsPage) it.tap("Units") }

    /**
     * The amount text is the first child of the box's second child, so this depends on that
     * layout.
     */
    private fun amount(box: String) =
        ((app.byDescription(box) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0).let { (it as TextView).text.toString() }

    private fun shown() = amount("From amount") to amount("To amount")

    private fun keys(vararg descriptions: String) = descriptions.forEach { app.tap(it) }

    private fun search(text: String) {
        // The search field is the only EditText in the top sheet, which is host's last child.
        Screens.views(app.host.getChildAt(app.host.childCount - 1)).filterIsInstance<EditText>().single().setText(text)
        Screens.settle()
    }

    private fun category(title: String, query: String = title) {
        // Tapping the category name in the header, its second child's first TextView, opens the
        // category sheet.
        app.tapText(app.page().title.let { (app.header.getChildAt(1) as ViewGroup).getChildAt(0) as TextView }.text.toString())
        search(query)
        app.tapText(title)
    }

    private fun status() = app.texts().filter { it.isNotBlank() }

    @Test
    fun keypadEntryConvertsTheTopUnitIntoTheBottomOne() {
        // 1 inch is 25.4 mm; typing after the starting 1 gives 12.5 in, which is 317.5 mm.
        assertEquals("1" to "25.4", shown())
        keys("2", "Decimal point", "5")
        assertEquals("12.5" to "317.5", shown())
        keys("Decimal point", "Backspace")
        // A trailing point is kept while typing: "12." converts as 12, which is 304.8.
        assertEquals("12." to "304.8", shown())
        app.byDescription("Backspace").performLongClick()
        Screens.settle()
        // A long press on Backspace empties both amounts, as Clear does.
        assertEquals("" to "", shown())
        keys("0", "3", "Clear")
        assertEquals("" to "", shown())
        keys("Decimal point", "5")
        // A leading point becomes "0.5", which is 12.7 mm.
        assertEquals("0.5" to "12.7", shown())
    }

    @Test
    fun signKeyInTemperatureAndErrorsInTheStatusLine() {
        // The sign key exists but is hidden outside Temperature.
        assertFalse(Screens.views(app.window.decorView).single { it.contentDescription == "Change sign" }.isShown)
        category("Temperature", "temp")
        keys("Clear", "4", "0", "Change sign")
        // -40 reads -40 on both sides, the point where the two temperature scales meet.
        assertEquals("-40" to "-40", shown())
        keys("Clear", "5", "0", "0", "Change sign")
        // -500 in the top unit is refused with a status message.
        assertTrue(status().contains("Below absolute zero"))
        category("Fuel economy", "fuel")
        // A fuel economy of 0 is refused with a message.
        keys("Clear", "0")
        assertTrue(status().contains("Fuel economy can't be 0"))
    }

    @Test
    fun unitPickersChooseWithinOrAcrossCategoriesAndSwap() {
        app.tap("Top unit inch, change")
        assertTrue(app.sheetTexts().contains("Top unit"))
        app.tapText("mile")
        // The top unit picker lists units of the current category; 1 mile is 1,609,344 mm.
        assertEquals("1" to "1,609,344", shown())
        app.tap("Bottom unit millimeter, change")
        search("gallon")
        assertTrue(app.sheetTexts().containsAll(listOf("US gallon", "imperial gallon")))
        // Picking a gallon from a Length picker switches the category to Volume and sets the
        // bottom unit.
        app.tapText("US gallon")
        assertEquals("Volume", (app.header.getChildAt(1) as ViewGroup).getChildAt(0).let { (it as TextView).text })
        assertTrue(app.byDescription("Bottom unit US gallon, change").isShown)
        app.tap("Top unit US fluid ounce, change")
        assertTrue(app.sheetTexts().any { it.startsWith("page 1 of ") })
        // The unit list is paged, so Next is tapped until liter appears.
        while (!app.sheetTexts().contains("liter")) app.tapText("Next")
        app.tapText("liter")
        assertEquals("1" to "0.26417205", shown())
        app.tap("Swap units")
        // Swapping converts back: 0.26417205 gal is shown as 0.99999999 L, the rounding carried
        // through.
        assertEquals("0.26417205" to "0.99999999", shown())
        assertTrue(app.byDescription("Top unit US gallon, change").isShown)
    }

    @Test
    fun categoryPickerFindsATypeByAUnitsWordOrSymbol() {
        // Categories are also found by a unit word or symbol, and opening one shows its default
        // top unit.
        category("Volume", "gallon")
        assertTrue(app.byDescription("Top unit US fluid ounce, change").isShown)
        category("Energy", "kWh")
        assertTrue(app.byDescription("Top unit British thermal unit, change").isShown)
        app.tapText("Energy")
        search("zzz")
        assertTrue(app.sheetTexts().contains("No unit type called \"zzz\""))
    }

    @Test
    fun theUnitsStateSurvivesARestart() {
        category("Volume", "vol")
        keys("Clear", "3")
        app.tap("Top unit US fluid ounce, change")
        app.tapText("US pint")
        // After recreation the chosen unit and the 3 remain, converted into the bottom unit.
        controller.recreate()
        Screens.settle()
        assertTrue(app.byDescription("Top unit US pint, change").isShown)
        assertEquals("3" to "1,419.5294", shown())
        category("Length")
        // Going back to Length gives its default top unit again.
        assertTrue(app.byDescription("Top unit inch, change").isShown)
    }
}
