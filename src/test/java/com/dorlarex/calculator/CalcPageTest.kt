/*
 * Tests the calculator page by pressing keys found by content description and reading results back
 * from the descriptions of the expression and answer views. Evaluation runs on app.worker, so
 * equals() taps = and polls with Screens.waitFor until the answer description carries text. The
 * function keys sit on a second panel: fn() opens it, presses the keys and switches back, so that
 * later keys() calls find the digits. The tests cover operators, functions and the angle unit,
 * memory, backspace, clipboard paste, cancelling a slow evaluation and keeping state across a
 * restart.
 */
package com.dorlarex.calculator

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import com.dorlarex.calculator.Screens.byDescription
import com.dorlarex.calculator.Screens.tap
import com.dorlarex.calculator.Screens.tapText
import com.dorlarex.calculator.Screens.texts
import com.dorlarex.calculator.Screens.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** The calculator page through the activity (GUIDE jobs 4 to 10). */
@RunWith(RobolectricTestRunner::class)
class CalcPageTest {

    /**
     * Launched once per test instance, so each test gets its own activity.
     */
    private val controller = Screens.launch()
    private val app get() = controller.get()

    /**
     * Takes the first view whose description starts with prefix and returns the rest, trimmed:
     * "Answer 24" gives "24", and a bare "Answer" gives "". It throws if no view matches.
     */
    private fun described(prefix: String) =
        views(app.window.decorView).first { it.contentDescription?.startsWith(prefix) == true }.contentDescription
            .toString().removePrefix(prefix).trim()

    private fun answer() = described("Answer")
    private fun expression() = described("Expression")

    private fun keys(vararg descriptions: String) = descriptions.forEach { app.tap(it) }

    /** Presses keys of the Functions panel, then goes back to the number keys. */
    private fun fn(vararg descriptions: String) {
        app.tapText("Functions")
        keys(*descriptions, "Number keys")
    }

    /** Presses = and waits for the worker's answer. */
    private fun equals(): String {
        app.tap("Equals")
        // The answer is posted back from the worker, so it must be waited for with the main looper
        // running.
        Screens.waitFor { answer().isNotEmpty() }
        return answer()
    }

    @Test
    fun keysBuildTheExpressionAndEqualsShowsTheAnswerOrTheError() {
        keys("1", "2", "Plus", "3", "Times", "4")
        assertEquals("12+3×4", expression())
        assertEquals("24", equals())
        // 200+10% gives 220, so a percent after plus is read as a share of the left operand.
        keys("Clear", "2", "0", "0", "Plus", "1", "0", "Percent")
        assertEquals("220", equals())
        keys("Clear", "1", "Divide", "0")
        assertEquals("Can't divide by 0", equals())
        // The expression stays, so it can be mended.
        assertEquals("1÷0", expression())
        // An operator right after an answer goes on from Ans.
        keys("Clear", "2", "Plus", "3")
        equals()
        keys("Times", "4")
        // After =, an operator key continues from the last answer: 2+3 gives 5, then ×4 shows
        // Ans×4 and evaluates to 20.
        assertEquals("Ans×4", expression())
        assertEquals("20", equals())
    }

    @Test
    fun functionKeysAndTheAngleUnit() {
        // In the default degrees, sin(30) is 0.5, and the Degrees label confirms that default.
        fn("sin"); keys("3", "0", ")")
        assertEquals("0.5", equals())
        assertTrue(app.texts().contains("Degrees"))
        fn("Angle unit")
        assertTrue(app.texts().contains("Radians"))
        keys("Clear"); fn("Arc sine"); keys("1", ")")
        // After the switch to radians, asin(1) is inexact, so the answer starts with "≈".
        assertTrue(equals().startsWith("≈ 1.5707963"))
        keys("2"); fn("Power"); keys("1", "0")
        // 2 to the power 10 is 1024, shown with a grouping comma.
        assertEquals("1,024", equals())
        // 5! + √9 + log(100) = 120 + 3 + 2 = 125.
        keys("5"); fn("Factorial"); keys("Plus"); fn("Square root"); keys("9", "Plus"); fn("log"); keys("1", "0", "0", ")")
        assertEquals("125", equals())
        keys("3"); fn("Root"); keys("2", "7")
        assertEquals("3", equals())
        keys("1", "7"); fn("Modulo"); keys("5")
        assertEquals("2", equals())
        // With no new number typed, Reciprocal then Square act on Ans, which is 2 here: (1/2)² =
        // 0.25.
        fn("Reciprocal"); fn("Square")
        assertEquals("Ans⁻¹²", expression())
        assertEquals("0.25", equals())
    }

    @Test
    fun memoryAddsSubtractsRecallsAndClears() {
        fn("Memory add")
        // Memory add before any answer shows a message and stores nothing.
        assertTrue(app.texts().contains("Nothing to add yet"))
        keys("5")
        equals()
        // Adding the answer 5 twice makes memory 10; after an answer of 2, subtract leaves 8,
        // which recall evaluates to.
        fn("Memory add", "Memory add")
        keys("2")
        equals()
        fn("Memory subtract", "Memory recall")
        assertEquals("8", equals())
        // Memory clear sets memory to 0, so the recall gives 0.
        fn("Memory clear", "Memory recall")
        assertEquals("0", equals())
    }

    @Test
    fun backspaceTakesAWholeFunctionKeyAndClearEmpties() {
        keys("7"); fn("Arc sine")
        assertEquals("7asin(", expression())
        // A single backspace removes the whole "asin(" key, not one character.
        keys("Backspace")
        assertEquals("7", expression())
        fn("Last answer")
        // The expression is 7 followed by Ans; two backspaces remove the Ans key and then the 7,
        // and the empty expression shows as "0".
        keys("Backspace", "Backspace")
        assertEquals("0", expression())
        keys("4", "2")
        // A long press on Backspace clears everything; settle runs what the press posted.
        app.byDescription("Backspace").performLongClick()
        Screens.settle()
        assertEquals("0", expression())
        keys("4", "Clear")
        assertEquals("0", expression())
    }

    @Test
    fun copyTheAnswerAndPasteFilteredText() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        keys("1", "2", "Times", "2")
        equals()
        keys("Copy answer")
        assertEquals("24", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(app.texts().contains("Copied"))

        clipboard.setPrimaryClip(ClipData.newPlainText("t", "1,234 x 2"))
        // A long press on the expression view pastes; its description includes the current
        // expression 12×2.
        app.byDescription("Expression 12×2").performLongClick()
        Screens.settle()
        // Pasting "1,234 x 2" drops the grouping comma and turns x into ×, which gives 2,468.
        assertEquals("1234×2", expression())
        assertEquals("2,468", equals())

        clipboard.setPrimaryClip(ClipData.newPlainText("t", "1'000"))
        views(app.window.decorView).first { it.contentDescription?.startsWith("Expression") == true }.performLongClick()
        Screens.settle()
        // A number grouped with an apostrophe is refused with a message, and the expression is
        // left as it was.
        assertTrue(app.texts().contains("Unclear number 1'000: use . for decimals"))
        assertEquals("1234×2", expression())
    }

    @Test
    fun aSlowEvaluationShowsWorkingAndCancelDropsIt() {
        // The single worker is kept busy, so the evaluation waits behind it.
        val gate = CountDownLatch(1)
        // The worker is blocked on the latch, so the evaluation queues behind it.
        app.worker.submit { gate.await() }
        keys("1", "Plus", "1")
        app.tap("Equals")
        // "Working" does not appear at once, only after 400 ms of main-looper time.
        assertFalse(app.texts().contains("Working"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(app.texts().contains("Working"))
        app.tapText("Cancel")
        // The gate is released after Cancel, so the queued evaluation does run, yet its answer is
        // dropped.
        gate.countDown()
        Screens.settle()
        assertFalse(app.texts().contains("Working"))
        assertFalse(app.texts().contains("Cancel"))
        assertEquals("", answer())
        // A fresh = afterwards evaluates normally.
        assertEquals("2", equals())
    }

    @Test
    fun theStateSurvivesARestart() {
        fn("Angle unit")
        keys("7", "Times", "6")
        equals()
        fn("Memory add")
        // Pausing and stopping the first activity lets it save; the second launch must show the
        // answer, expression, RAD and memory 42.
        controller.pause().stop()
        val again = Screens.launch().get()
        assertTrue(views(again.window.decorView).any { it.contentDescription == "Answer 42" })
        assertTrue(views(again.window.decorView).any { it.contentDescription == "Expression 7×6" })
        again.tapText("Functions")
        assertTrue(again.texts().contains("RAD"))
        again.tap("Memory recall"); again.tap("Equals")
        // waitFor throws after 20 seconds, so this line is itself the assertion that recall gave
        // 42.
        Screens.waitFor { views(again.window.decorView).any { it.contentDescription == "Answer 42" } }
    }
}
