/*
 * Checks unit conversions looked up by key. Exact factors give exact decimal text, the radian is
 * flagged as approximate, and impossible inputs raise errors with fixed messages.
 */
package com.dorlarex.calculator.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal

/** The unit conversions the units page rests on. */
class UnitRulesTest {

    private fun convert(x: String, from: String, to: String) =
        UnitConversions.convert(BigDecimal(x), UnitConversions.unit(from), UnitConversions.unit(to))

    @Test
    fun exactUnitsConvertExactly() {
        assertEquals("1.609344", convert("1", "mi", "km").text)
        assertTrue(convert("1", "mi", "km").exact)
        assertEquals("212", convert("100", "c", "f").text)
        assertEquals("-40", convert("-40", "f", "c").text)
        // This result is checked only after rounding to one decimal place, so just 9.4 is pinned.
        assertEquals("9.4", convert("25", "mpg_us", "l100").v.setScale(1, java.math.RoundingMode.HALF_EVEN).toPlainString())
        // Fuel use inverts: 25 km per litre is 100 / 25 = 4 litres per 100 km.
        assertEquals("4", convert("25", "kml", "l100").text)
    }

    @Test
    fun theRadianIsApproximate() {
        val r = convert("1", "rad", "deg")
        assertFalse(r.exact)
        assertTrue(r.text.startsWith("57.29577951308232"))
        // Converting a unit to itself stays exact, even for the radian.
        assertTrue(convert("1", "rad", "rad").exact)
    }

    @Test
    fun impossibleInputsSayWhy() {
        // Each row gives the input, source unit, target unit and expected message. Zero fuel fails
        // in either direction.
        for ((x, from, to, why) in listOf(
            listOf("-500", "f", "c", UnitConversions.BELOW_ABSOLUTE_ZERO),
            listOf("0", "mpg_us", "l100", UnitConversions.ZERO_FUEL),
            listOf("0", "l100", "kml", UnitConversions.ZERO_FUEL),
        )) {
            try {
                convert(x, from, to)
                // Reaching this line means no error was raised, so the test fails.
                throw AssertionError("$x $from")
            } catch (e: CalcError) {
                assertEquals(why, e.message)
            }
        }
    }
}
