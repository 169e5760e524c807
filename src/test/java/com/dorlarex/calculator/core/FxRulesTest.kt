/*
 * Checks currency conversion with an optional percentage fee, and the text round trip of a stored
 * rate snapshot. Rates are quoted against EUR, which has no entry of its own.
 */
package com.dorlarex.calculator.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import java.math.BigDecimal
import java.time.LocalDate

/** The currency rules under the page: fees, and the stored snapshot's format. */
class FxRulesTest {

    private val snapshot = RateSnapshot(LocalDate.of(2026, 12, 11),
        mapOf("USD" to BigDecimal("1.25"), "JPY" to BigDecimal("160.5")), 1_765_000_000_000L)

    @Test
    fun feesReduceTheNetAndRoundToTheTargetsMinorUnits() {
        // 100 USD is 80 EUR, and 80 × 160.5 gives 12840 JPY gross. A 2.5% fee takes 321, leaving
        // 12519, with no decimals for JPY.
        val r = FxMath.convert(BigDecimal("100"), "USD", "JPY", snapshot, BigDecimal("2.5"))
        assertEquals(BigDecimal("12840"), r.gross)
        assertEquals(BigDecimal("12519"), r.net)
        assertEquals(BigDecimal("321"), r.fee)
        assertEquals(0, r.decimals)
        val free = FxMath.convert(BigDecimal("10"), "EUR", "USD", snapshot)
        assertEquals(BigDecimal("12.50"), free.gross)
        assertEquals(free.gross, free.net)
        // Fees just outside the 0 to 100 percent range must be refused with the shared range
        // message.
        for (fee in listOf("-0.1", "100.1")) {
            try {
                FxMath.convert(BigDecimal.ONE, "EUR", "USD", snapshot, BigDecimal(fee))
                fail(fee)
            } catch (e: CalcError) {
                assertEquals(FxMath.FEE_RANGE, e.message)
            }
        }
        // A 100% fee still converts, giving a zero net at USD's two decimals.
        assertEquals(BigDecimal.ZERO.setScale(2), FxMath.convert(BigDecimal.TEN, "EUR", "USD", snapshot, BigDecimal(100)).net)
    }

    @Test
    fun snapshotCodecReadsBackWhatItWritesAndRefusesAMalformedFile() {
        val text = SnapshotCodec.encode(snapshot)
        assertEquals(snapshot, SnapshotCodec.decode(text))
        // Each variant spoils the encoded text in one way, and decode must return null for each
        // one.
        val broken = listOf(
            text.replace("end 2", "end 3"),
            text.replace("JPY 160.5", "JPY 0"),
            text.replace("JPY 160.5", "USD 160.5"),
            text.replace("JPY 160.5", "JPY 160.5 x"),
            text.replace("date 2026-12-11", "date 2026-13-11"),
            text.substringAfter('\n'),
            "",
        )
        for (b in broken) assertNull(b, SnapshotCodec.decode(b))
    }
}
