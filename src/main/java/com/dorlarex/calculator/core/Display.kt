package com.dorlarex.calculator.core

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs

/**
 * Renders a [Num] for the display, grouped with the given separators. Exact
 * results of up to 20 digits show plain; others are cut to 15 digits, marked
 * with ≈ when rounded, and shown in scientific form when the exponent is out
 * of range.
 */
internal object Display {

    const val APPROX = "≈ "

    /** Significant digits shown for long or rounded results. */
    const val SHOWN_DIGITS = 15

    /** Widest exact result shown with all its digits. */
    const val PLAIN_DIGITS = 20

    data class Shown(val text: String, val rounded: Boolean)

    fun show(n: Num, sep: Separators = Separators.US): Shown {
        val v = n.v.stripTrailingZeros()
        // An inexact zero still shows as approximate.
        if (v.signum() == 0) return Shown(if (n.exact) "0" else "${APPROX}0", !n.exact)
        val e = DecimalMath.exponent(v)
        // For example, 12345678901234567890123 has 23 digits, so it is rounded to 15 digits and
        // marked ≈.
        if (n.exact && v.precision() <= PLAIN_DIGITS && e in -9..19) return Shown(plain(v, sep), false)
        val r = v.round(MathContext(SHOWN_DIGITS, RoundingMode.HALF_EVEN)).stripTrailingZeros()
        // An exact value counts as rounded only if dropping to 15 digits changed it.
        val rounded = !n.exact || r.compareTo(v) != 0
        val er = DecimalMath.exponent(r)
        val body = if (er in -9..14) plain(r, sep) else scientific(r, sep)
        return Shown((if (rounded) APPROX else "") + body, rounded)
    }

    fun text(n: Num, sep: Separators = Separators.US): String = show(n, sep).text

    fun plain(v: BigDecimal, sep: Separators): String {
        val s = v.abs().toPlainString()
        val dot = s.indexOf('.')
        val intPart = if (dot < 0) s else s.substring(0, dot)
        val fracPart = if (dot < 0) "" else s.substring(dot + 1)
        val out = StringBuilder()
        if (v.signum() < 0) out.append('-')
        val g = sep.group
        intPart.forEachIndexed { i, c ->
            if (g != null && i > 0 && (intPart.length - i) % 3 == 0) out.append(g)
            out.append(c)
        }
        if (fracPart.isNotEmpty()) out.append(sep.decimal).append(fracPart)
        return out.toString()
    }

    fun scientific(v: BigDecimal, sep: Separators): String {
        val e = DecimalMath.exponent(v)
        val mant = v.movePointLeft(e).stripTrailingZeros()
        // The mantissa has one integer digit, so no group separator is used. The exponent always
        // has a sign, as in 1.5E-12.
        return plain(mant, Separators(sep.decimal, null)) + "E" + (if (e >= 0) "+" else "-") + abs(e)
    }

    /** The same expression line, with the given decimal separator. */
    fun expression(src: String, sep: Separators): String =
        if (sep.decimal == '.') src else src.replace('.', sep.decimal)
}
