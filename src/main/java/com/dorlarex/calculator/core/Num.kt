package com.dorlarex.calculator.core

import java.math.BigDecimal

/** BigDecimal-backed value with an exactness flag. */
data class Num(val v: BigDecimal, val exact: Boolean) {
    companion object {
        val ZERO = Num(BigDecimal.ZERO, true)
        val ONE = Num(BigDecimal.ONE, true)

        fun of(s: String) = Num(BigDecimal(s), true)
    }

    // Plain notation unless the decimal exponent is beyond 100 in either direction.
    val text: String get() {
        val stripped = v.stripTrailingZeros()
        if (stripped.signum() == 0) return "0"
        // This is the decimal exponent of the leading digit: 12345 gives 5 - 0 - 1 = 4, and 0.001
        // gives 1 - 3 - 1 = -3.
        val magnitude = stripped.precision() - stripped.scale() - 1
        return if (kotlin.math.abs(magnitude) > 100) stripped.toString() else stripped.toPlainString()
    }
}
