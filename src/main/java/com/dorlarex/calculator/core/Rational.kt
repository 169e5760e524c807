package com.dorlarex.calculator.core

import java.math.BigDecimal
import java.math.BigInteger

/**
 * An exact rational number, built only from operations that stay exact:
 * addition, subtraction, multiplication, and division of two exacts.
 *
 * Division to a decimal is deferred to [toNum], the one step that may round.
 *
 * Canonical form: gcd(num, den) == 1, den > 0. Zero is 0/1. Equality is therefore
 * structural.
 */
class Rational private constructor(val num: BigInteger, val den: BigInteger) {

    operator fun plus(o: Rational): Rational = of(
        num * o.den + o.num * den,
        den * o.den,
    )

    operator fun minus(o: Rational): Rational = of(
        num * o.den - o.num * den,
        den * o.den,
    )

    operator fun times(o: Rational): Rational = of(num * o.num, den * o.den)

    operator fun div(o: Rational): Rational {
        // A zero divisor fails with IllegalArgumentException instead of building a zero
        // denominator.
        require(o.num.signum() != 0)
        return of(num * o.den, den * o.num)
    }

    fun signum(): Int = num.signum()

    /**
     * `exact` is forwarded to [DecimalMath.normalize] only when [DecimalMath.exactQuotient]
     * yields a quotient; otherwise the quotient is rounded to 34 significant digits and
     * reported as inexact.
     */
    fun toNum(exact: Boolean = true): Num {
        // A null quotient means no terminating decimal exists, as with 1/3, which is then rounded
        // and marked inexact.
        val q = DecimalMath.exactQuotient(BigDecimal(num), BigDecimal(den))
        return if (q != null) DecimalMath.normalize(q, exact)
        else DecimalMath.normalize(
            BigDecimal(num).divide(BigDecimal(den), DecimalMath.MC34),
            exact = false,
        )
    }

    // Equality is structural because canonical form is unique.
    override fun equals(other: Any?): Boolean =
        other is Rational && num == other.num && den == other.den

    /**
     * This is consistent with equals because both fields are canonical.
     */
    override fun hashCode(): Int = 31 * num.hashCode() + den.hashCode()

    override fun toString(): String = "$num/$den"

    companion object {
        fun of(n: BigInteger, d: BigInteger): Rational {
            require(d.signum() != 0)
            // A zero numerator gives gcd = |d|, so 0/5 canonicalises to 0/1.
            val g = n.gcd(d).takeIf { it.signum() != 0 } ?: BigInteger.ONE
            // The sign moves to the numerator. For example, of(3, -6) gives g = 3, so -1/2.
            val sign = if (d.signum() < 0) BigInteger.ONE.negate() else BigInteger.ONE
            return Rational((n / g) * sign, (d / g).abs())
        }

        fun of(v: BigDecimal): Rational {
            // Trailing zeros are stripped first: "1.50" becomes 15/10, which reduces to 3/2, and
            // "1E+2" has scale -2, so it becomes 100/1.
            val s = v.stripTrailingZeros()
            return if (s.scale() <= 0) of(s.toBigIntegerExact(), BigInteger.ONE)
            else of(s.unscaledValue(), BigInteger.TEN.pow(s.scale()))
        }

        fun of(n: Long, d: Long = 1): Rational =
            of(BigInteger.valueOf(n), BigInteger.valueOf(d))

        fun of(s: String): Rational = of(BigDecimal(s))

        val ZERO: Rational = of(0)
        val ONE: Rational = of(1)
    }
}
