package com.dorlarex.calculator.core

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

/**
 * Exact decimal arithmetic. Every digit here is as the user typed, so 0.1
 * plus 0.2 is exactly 0.3 and 1/4 is exactly 0.25 — the classic binary float
 * tricks don't apply. Each op says whether its result is still exact, and
 * once it isn't it stays that way.
 */
internal object DecimalMath {

    /** Precision of rounded results. */
    val MC34 = MathContext(34, RoundingMode.HALF_EVEN)

    /** Extra digits used internally for the Newton steps in [root] and for inexact powers. */
    private val MC_WORK = MathContext(45, RoundingMode.HALF_EVEN)

    private val HUNDRED = BigDecimal(100)

    /** Precision kept by [byLog]. */
    val MC12 = MathContext(12, RoundingMode.HALF_EVEN)

    /** Above this many digits, let go of exact integer arithmetic. */
    const val MAX_EXACT_DIGITS = 1000

    /** Exponent cap. */
    const val MAX_EXPONENT = 9999

    /** Decimal exponent of a nonzero number: 1234.5 → 3, 0.0012 → -3. */
    fun exponent(v: BigDecimal): Int = v.precision() - v.scale() - 1

    /**
     * Rein a raw result back to something that is worth keeping, or throw.
     * Trailing zeros are dropped; a result that is inexact, or exact but
     * wider than [MAX_EXACT_DIGITS], is rounded half-even to 34 digits and
     * marked inexact.
     */
    fun normalize(v: BigDecimal, exact: Boolean): Num {
        // Zero returns early because its exponent would depend on the scale it carries, not on its
        // value.
        if (v.signum() == 0) return Num(BigDecimal.ZERO, exact)
        var r = v.stripTrailingZeros()
        var ex = exact
        // Exact results keep every digit up to MAX_EXACT_DIGITS. Inexact results of 34 digits or
        // fewer keep their digits but stay inexact.
        if ((!ex || r.precision() > MAX_EXACT_DIGITS) && r.precision() > 34) {
            r = r.round(MC34).stripTrailingZeros()
            ex = false
        }
        val e = exponent(r)
        // The caps run after rounding, so a number that passes is the one that gets stored.
        if (e > MAX_EXPONENT) throw CalcError(Errors.TOO_LARGE)
        if (e < -MAX_EXPONENT) throw CalcError(Errors.TOO_SMALL)
        return Num(r, ex)
    }

    fun add(a: Num, b: Num): Num = normalize(a.v + b.v, a.exact && b.exact)
    fun sub(a: Num, b: Num): Num = normalize(a.v - b.v, a.exact && b.exact)
    fun mul(a: Num, b: Num): Num = normalize(a.v * b.v, a.exact && b.exact)
    fun neg(a: Num): Num = Num(a.v.negate(), a.exact)
    fun abs(a: Num): Num = Num(a.v.abs(), a.exact)

    /**
     * Quotients that terminate in decimal, like 1/4 or 0.3/0.2, stay exact.
     * 1/3 doesn't, and rounds at 34 significant digits.
     */
    @Throws(CalcError::class)
    fun div(a: Num, b: Num): Num {
        if (b.v.signum() == 0) throw CalcError(Errors.DIVIDE_BY_ZERO)
        if (a.v.signum() == 0) return Num(BigDecimal.ZERO, a.exact && b.exact)
        if (a.exact && b.exact) {
            exactQuotient(a.v, b.v)?.let { return normalize(it, true) }
        }
        return normalize(a.v.divide(b.v, MC34), false)
    }

    /** The exact quotient a/b, or null if it doesn't terminate or is too wide. */
    fun exactQuotient(a: BigDecimal, b: BigDecimal): BigDecimal? {
        val an = a.stripTrailingZeros()
        val bn = b.stripTrailingZeros()
        // Dividing out the gcd leaves the reduced denominator. Scales only add powers of ten, so
        // the quotient terminates exactly when that denominator has no prime factors but 2 and 5.
        // For example, 0.3/0.2 reduces to 3/2.
        val g = an.unscaledValue().gcd(bn.unscaledValue())
        var denom = bn.unscaledValue().divide(g).abs()
        var twos = 0
        while (!denom.testBit(0)) { denom = denom.shiftRight(1); twos++ }
        val five = BigInteger.valueOf(5)
        var fives = 0
        while (denom.mod(five).signum() == 0) { denom = denom / five; fives++ }
        if (denom != BigInteger.ONE) return null
        // Too many decimal places: leave it to the rounded division.
        if (maxOf(twos, fives) > 4000) return null
        // divide() without a MathContext throws on a non-terminating quotient, and that is caught
        // here as well.
        return try { an.divide(bn) } catch (_: ArithmeticException) { null }
    }

    /** Remainder with the sign of the divisor — so 10 mod 3 is 1 and 10 mod -3 is -2. */
    @Throws(CalcError::class)
    fun mod(a: Num, b: Num): Num {
        if (b.v.signum() == 0) throw CalcError(Errors.DIVIDE_BY_ZERO)
        // Refuse when A is more than 2000 orders of magnitude above B.
        val eA = exponent(a.v.abs().max(BigDecimal.ONE))
        val eB = exponent(b.v.abs())
        if (eA - eB > 2000) throw CalcError(Errors.TOO_LARGE)
        var r = a.v.remainder(b.v)
        // remainder() takes the dividend's sign, so it is shifted by b here. For 10 mod -3: 1 +
        // (-3) = -2.
        if (r.signum() != 0 && r.signum() != b.v.signum()) r += b.v
        return normalize(r, a.exact && b.exact)
    }

    /** p% as a factor: 15% → 0.15, exactly. */
    fun percentOf(p: Num): Num = Num(p.v.movePointLeft(2).stripTrailingZeros(), p.exact)

    /** A plus 15% is A × 1.15; A − 15% is A × 0.85. Same shape as every other binary op. */
    fun applyPercent(a: Num, p: Num, plus: Boolean): Num {
        val f = if (plus) BigDecimal.ONE + p.v.divide(HUNDRED)
        else BigDecimal.ONE - p.v.divide(HUNDRED)
        return mul(a, Num(f, p.exact))
    }

    /**
     * A positive scale after stripping means there are fractional digits. 1E+3 has scale -3 and
     * counts as whole.
     */
    fun isInteger(v: BigDecimal): Boolean = v.signum() == 0 || v.stripTrailingZeros().scale() <= 0

    /** log10 of |x| with whole-ten steps factored out, so neither 10^5000 nor its log overflow. */
    fun log10Abs(v: BigDecimal): Double {
        val x = v.abs().stripTrailingZeros()
        val e = exponent(x)
        return e + StrictMath.log10(x.movePointLeft(e).toDouble())
    }

    // ---- powers ------------------------------------------------------------

    /** x^n for integer n. Exact when the result can be. */
    @Throws(CalcError::class)
    fun powInt(x: Num, n: BigInteger, budget: Budget = Budget.NONE): Num {
        // This is checked before the zero base, so 0^0 gives 1.
        if (n.signum() == 0) return Num(BigDecimal.ONE, x.exact) // 0^0 → 1
        if (x.v.signum() == 0) {
            if (n.signum() < 0) throw CalcError(Errors.DIVIDE_BY_ZERO)
            return Num(BigDecimal.ZERO, x.exact)
        }
        // A negative base gives a negative result only for odd n.
        val neg = x.v.signum() < 0 && n.testBit(0)
        val mag = x.v.abs()
        // ±1 stays ±1 at any power.
        if (mag.compareTo(BigDecimal.ONE) == 0) {
            val v = if (neg) BigDecimal.ONE.negate() else BigDecimal.ONE
            return Num(v, x.exact)
        }
        // Magnitude estimate in log10 space: |a|^|n| can be far outside the
        // exponent cap even when the digits are short.
        val lg = log10Abs(mag) * n.toDouble()
        // The one-unit margin allows for double error in the estimate. normalize applies the exact
        // cap.
        if (lg > MAX_EXPONENT + 1.0) throw CalcError(Errors.TOO_LARGE)
        if (lg < -MAX_EXPONENT - 1.0) throw CalcError(Errors.TOO_SMALL)
        // Exponents too large for an Int are estimated through the log.
        if (n.abs() > BigInteger.valueOf(999_999_999L)) return byLog(x.v, n.toDouble())
        val k = n.abs().toInt()
        val b = x.v.stripTrailingZeros()
        budget.check()
        // Results wider than 2000 digits are computed rounded, not exact.
        val wide = x.exact && b.precision().toLong() * k <= MAX_EXACT_DIGITS * 2
        val r = if (wide) b.pow(k) else b.pow(k, MC_WORK)
        val res = Num(r, wide)
        // A negative n takes the reciprocal through div, so 2^-3 stays exactly 0.125.
        return if (n.signum() > 0) normalize(r, wide) else div(Num.ONE.copy(exact = x.exact), res)
    }

    /** x^y where only y is integral but too large to expand: estimate the exponent, keep 12 digits. */
    @Throws(CalcError::class)
    fun byLog(x: BigDecimal, y: Double): Num {
        val lg = log10Abs(x) * y
        if (lg.isNaN()) throw CalcError(Errors.NOT_REAL)
        if (lg > MAX_EXPONENT + 1.0) throw CalcError(Errors.TOO_LARGE)
        if (lg < -MAX_EXPONENT - 1.0) throw CalcError(Errors.TOO_SMALL)
        val e = StrictMath.floor(lg)
        val frac = StrictMath.pow(10.0, lg - e) // [1, 10)
        var r = BigDecimal(frac).round(MC12)
            .scaleByPowerOfTen(e.toInt())
        // y % 2.0 is -1.0 for negative odd y, so abs is taken before comparing.
        if (x.signum() < 0 && StrictMath.abs(y % 2.0) == 1.0) r = r.negate()
        return normalize(r, false)
    }

    /** n! for whole 0..500, exact. */
    @Throws(CalcError::class)
    fun factorial(x: Num, budget: Budget = Budget.NONE): Num {
        if (!isInteger(x.v) || x.v.signum() < 0 || x.v > BigDecimal(500)) {
            throw CalcError(Errors.FACTORIAL)
        }
        val n = x.v.toInt()
        var r = BigInteger.ONE
        // Check the budget every 64 steps so a long run can be cut off.
        for (i in 2..n) {
            r = r.multiply(BigInteger.valueOf(i.toLong()))
            if (i % 64 == 0) budget.check()
        }
        return normalize(BigDecimal(r), x.exact)
    }

    // ---- roots -------------------------------------------------------------

    /** n-th root. Negative bases need an odd index; inexact roots are rounded to 34 digits. */
    @Throws(CalcError::class)
    fun root(x: Num, n: Int, budget: Budget = Budget.NONE): Num {
        if (n == 0) throw CalcError(Errors.ROOT_ZERO)
        // The root of index -n is 1 over the root of index n.
        if (n < 0) return div(Num.ONE, root(x, -n, budget))
        if (x.v.signum() == 0) return Num(BigDecimal.ZERO, x.exact)
        if (x.v.signum() < 0) {
            if (n % 2 == 0) throw CalcError(Errors.NOT_REAL)
            // An odd root is odd: the root of -x is minus the root of x.
            return neg(root(neg(x), n, budget))
        }
        if (n == 1) return x
        val r = newtonRoot(x.v, n, budget).round(MC34).stripTrailingZeros()
        // Exact only if the rounded root raised back to n gives x again.
        val exact = x.exact && r.precision().toLong() * n <= 4000L &&
            r.pow(n).compareTo(x.v) == 0
        return normalize(r, exact)
    }

    /**
     * Newton's method, y(k+1) = ((n−1)·y(k) + a/y(k)^(n−1)) / n, started from
     * a double estimate. Stops once the relative change falls below
     * 10^-43, or after 200 steps.
     */
    @Throws(CalcError::class)
    private fun newtonRoot(a: BigDecimal, n: Int, budget: Budget): BigDecimal {
        val lg = log10Abs(a) / n
        val e = StrictMath.floor(lg)
        // The double start point is split into mantissa and power of ten so that huge or tiny
        // inputs don't overflow a double.
        var y = BigDecimal(StrictMath.pow(10.0, lg - e)).round(MC_WORK).scaleByPowerOfTen(e.toInt())
        val nBig = BigDecimal(n)
        val nm1 = BigDecimal(n - 1)
        // eps is 10^-43, two digits below the working precision.
        val eps = BigDecimal.ONE.movePointLeft(MC_WORK.precision - 2)
        repeat(200) {
            budget.check()
            val xOverYn1 = a.divide(y.pow(n - 1, MC_WORK), MC_WORK)
            val next = (nm1 * y + xOverYn1).divide(nBig, MC_WORK)
            val diff = (next - y).abs()
            y = next
            if (diff.signum() == 0 || diff.divide(next.abs(), MC_WORK) < eps) return y
        }
        return y
    }
}
