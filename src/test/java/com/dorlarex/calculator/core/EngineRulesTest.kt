/*
 * Unit tests for core rules with no activity: Budget time limits and cancelling, CalcSession save
 * and restore with a fallback to defaults, MinorUnits, TapeExport text and CSV, TapePolicy pruning
 * and pin limits, and CalcError messages. message() runs a block and returns the CalcError message
 * it throws, or null if nothing is thrown, so asserts compare against the Errors constants.
 */
package com.dorlarex.calculator.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.time.ZoneOffset

/** The rules the calculator jobs and the core calls rest on. */
class EngineRulesTest {

    private fun message(block: () -> Any?): String? = try {
        block(); null
    } catch (e: CalcError) {
        e.message
    }

    @Test
    fun budgetTimesOutAndCancelsButNoneNeverStops() {
        // A zero-millisecond budget plus a 2 ms sleep is surely spent, and evaluate checks the
        // budget it is given.
        val spent = Budget.forMillis(0)
        Thread.sleep(2)
        assertEquals(Errors.TIMEOUT, message { spent.check() })
        assertEquals(Errors.TIMEOUT, message { Evaluator.evaluate("1+1", EvalContext(budget = spent)) })
        val running = Budget.forMillis(60_000)
        running.check()
        running.cancel()
        assertEquals(Errors.CANCELLED, message { running.check() })
        // Budget.NONE ignores cancel, so its check still passes.
        Budget.NONE.cancel()
        Budget.NONE.check()
    }

    @Test
    fun sessionRestoresDefaultsFromABrokenText() {
        val s = CalcSession()
        s.insert("5")
        s.accept("5", Num.of("5"))
        s.memoryAdd(1)
        s.angle = Angle.RAD
        val saved = s.save()
        // The three broken texts are empty, have an unknown angle, or have non-numeric memory;
        // each falls back to the defaults and replaces the RAD and "9" set before.
        for (broken in listOf("", "calc-session 1\nangle SIDEWAYS\nexpr 1\nmemory 0 true\n", saved.replace("memory 5 true", "memory x true"))) {
            val r = CalcSession().apply { angle = Angle.RAD; insert("9") }
            r.restore(broken)
            assertEquals(Angle.DEG, r.angle)
            assertEquals("", r.expression)
            assertNull(r.result)
            r.insert("M")
            // Evaluating M after a broken restore gives 0, so memory went back to zero.
            assertEquals(Num.ZERO, Evaluator.evaluate(r.toEvaluate()!!, r.context(Budget.NONE)))
        }
        // The intact text brings back RAD, the result 5 and a memory that M evaluates to 5.
        val r = CalcSession().apply { restore(saved) }
        assertEquals(Angle.RAD, r.angle)
        assertEquals("5", r.result!!.text)
        r.insert("M")
        assertEquals("5", Evaluator.evaluate(r.toEvaluate()!!, r.context(Budget.NONE)).text)
    }

    @Test
    fun minorUnitsComeFromTheCurrencyOrDefaultToTwo() {
        assertEquals(0, MinorUnits.of("JPY"))
        assertEquals(3, MinorUnits.of("KWD"))
        assertEquals(2, MinorUnits.of("EUR"))
        // A code with no listed minor units gets 2.
        assertEquals(2, MinorUnits.of("QQQ"))
    }

    /**
     * Each id is one minute later than the one before, which keeps timestamps in id order.
     */
    private fun record(id: Long, pinned: Boolean = false, expression: String = "12+3", label: String = "") =
        TapeRecord(id, 1_767_323_040_000L + id * 60_000, TapeRecord.Kind.CALC, expression, "15", true,
            pinned = pinned, label = label)

    @Test
    fun tapeExportsTextAndGuardedCsv() {
        val records = listOf(
            record(0, pinned = true, label = "tip"),
            record(1).copy(expression = "1000×2", result = "2000.5", exact = false, detail = "rounded"),
        )
        assertEquals(
            "2026-01-02 03:04  12+3 = 15  (tip)  pinned\n" +
                "2026-01-02 03:05  1000×2 = ≈ 2,000.5\n    rounded\n",
            TapeExport.text(records, Separators.US, ZoneOffset.UTC))
        // In CSV, a leading "=" gets an apostrophe, a label with a comma or quote is quoted with
        // its quotes doubled, and rows end in CRLF.
        val csv = TapeExport.csv(listOf(record(2, expression = "=1+1", label = "a, \"b\"")), ZoneOffset.UTC)
        assertEquals(
            "time,kind,expression,result,exact,angle,rule,label,pinned,detail\r\n" +
                "2026-01-02 03:06,calc,'=1+1,15,yes,DEG,1,\"a, \"\"b\"\"\",,\r\n", csv)
    }

    @Test
    fun tapePrunesTheOldestUnpinnedAndLimitsPins() {
        // With MAX_RECORDS + 2 records and ids 1 and 2 pinned, pruning drops the two oldest
        // unpinned, 3 and 4, whatever the order.
        val records = (1L..TapePolicy.MAX_RECORDS + 2L).map { record(it, pinned = it <= 2) }.shuffled()
        assertEquals(listOf(3L, 4L), TapePolicy.pruneIds(records))
        assertEquals(emptyList<Long>(), TapePolicy.pruneIds(records.take(TapePolicy.MAX_RECORDS)))
        // canPin takes the current pin count: one below MAX_PINNED may pin, and MAX_PINNED may
        // not.
        assertTrue(TapePolicy.canPin(TapePolicy.MAX_PINNED - 1))
        assertFalse(TapePolicy.canPin(TapePolicy.MAX_PINNED))
        // The last answer and memory are recorded only when the expression uses them.
        assertEquals("", TapePolicy.vars(Num.of("15"), Num.of("2"), "12+3"))
        assertEquals("15;2", TapePolicy.vars(Num.of("15"), Num.of("2"), "Ans×M"))
    }

    @Test
    fun calcErrorsCarryThePlainMessage() {
        try {
            Evaluator.evaluate("1÷0")
            // fail() makes the test fail if no CalcError is thrown.
            fail()
        } catch (e: CalcError) {
            assertEquals(Errors.DIVIDE_BY_ZERO, e.message)
        }
    }
}
