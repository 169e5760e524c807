package com.dorlarex.calculator.core

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

/**
 * The scientific functions: sin/cos/tan, inverse trigonometry, logarithms
 * and general powers / roots.
 *
 * Special angles and arguments (multiples of 30° and 45°, powers of ten and
 * of two) give exact answers; everything else is computed in double and
 * rounded to 12 significant digits.
 */
object ScientificMath {

    private const val E_TEXT = "2.71828182845904523536028747135266249775724709369995957496696762772407663035354759"
    private const val PI_TEXT = "3.14159265358979323846264338327950288419716939937510582097494459230781640628620899"

    private val MC60 = MathContext(60, RoundingMode.HALF_EVEN)
    private val PI_FULL = BigDecimal(PI_TEXT)
    private val TWO_PI = PI_FULL.multiply(BigDecimal(2))
    private val DEG_TURN = BigDecimal(360)
    private val SNAP = BigDecimal("1E-30")
    private val HALF = BigDecimal("0.5")

    /** π and e, rounded to 34 significant digits. */
    val PI: Num = Num(PI_FULL.round(DecimalMath.MC34), false)
    val E: Num = Num(BigDecimal(E_TEXT).round(DecimalMath.MC34), false)

    // ---- double results, rounded to 12 significant digits -----------------

    /** A double result as a [Num] rounded to 12 significant digits; NaN and infinity are undefined. */
    private fun approx(d: Double): Num {
        if (d.isNaN() || d.isInfinite()) throw CalcError(Errors.UNDEFINED)
        // -0.0 == 0.0, so a negative zero also comes back as a plain zero.
        if (d == 0.0) return Num(BigDecimal.ZERO, false)
        // BigDecimal(d) takes the full binary value, so 0.1 becomes 0.1000000000000000055… and
        // rounds to 0.100000000000.
        return DecimalMath.normalize(
            BigDecimal(d).round(DecimalMath.MC12),
            false,
        )
    }

    // ---- reduce the angle to turns in [0, 1) ------------------------------

    /** The angle expressed as a fraction of a full turn, wrapped into [0, 1). */
    private fun turns(x: Num, mode: Angle): BigDecimal {
        val t = when (mode) {
            // remainder keeps the sign of the dividend, so -90 gives -90 and then -0.25 turn.
            Angle.DEG -> x.v.remainder(DEG_TURN).divide(DEG_TURN, MC60)
            Angle.RAD -> {
                // Below 1E20 the quotient's integer part stays short, leaving most of the 60
                // digits for the fractional turn.
                if (x.v.abs() >= BigDecimal("1E20"))
                    throw CalcError(Errors.ANGLE_TOO_LARGE)
                val q = x.v.divide(TWO_PI, MC60)
                // Subtracting the integer part keeps only the signed fractional turn, so q = -1.25
                // gives -0.25.
                q.subtract(BigDecimal(q.toBigInteger()))   // truncate towards 0, keep sign
            }
        }
        // A negative fraction is lifted into [0, 1), so -0.25 turn becomes 0.75, the same as -90°
        // becoming 270°.
        return if (t.signum() < 0) t.add(BigDecimal.ONE) else t
    }

    /** Index 0..11 when t is a multiple of 1/12 turn (30°), else null. */
    private fun twelfths(t: BigDecimal): Int? {
        val scaled = t.multiply(BigDecimal(12))
        val nearest = scaled.setScale(0, RoundingMode.HALF_EVEN)
        // The 1E-30 tolerance lets angles built from the 34-digit PI still match, since PI/6
        // radians lands within about 1E-34 of 1/12. mod(12) folds a rounded 12 back to 0.
        return if (scaled.subtract(nearest).abs() < SNAP) nearest.toInt().mod(12) else null
    }

    /** Index 0..7 when t is a multiple of 1/8 turn (45°), else null. */
    private fun eighths(t: BigDecimal): Int? {
        val scaled = t.multiply(BigDecimal(8))
        val nearest = scaled.setScale(0, RoundingMode.HALF_EVEN)
        return if (scaled.subtract(nearest).abs() < SNAP) nearest.toInt().mod(8) else null
    }

    // angle (in twelfths of a turn) -> sine, for the angles whose sine is 0, ±1/2 or ±1.
    private val SIN_TABLE = mapOf(
        0 to BigDecimal.ZERO, 1 to HALF,
        3 to BigDecimal.ONE,
        5 to HALF, 6 to BigDecimal.ZERO, 7 to HALF.negate(),
        9 to BigDecimal.ONE.negate(), 11 to HALF.negate(),
    )

    private fun sinTurns(t: BigDecimal, exactIn: Boolean): Num {
        twelfths(t)?.let { idx ->
            val v = SIN_TABLE[idx] ?: return@let
            return Num(v, exactIn)
        }
        return approx(StrictMath.sin(t.toDouble() * 2 * Math.PI))
    }

    // ---- sin / cos / tan --------------------------------------------------

    fun sin(x: Num, mode: Angle): Num {
        val t = turns(x, mode)
        // && binds before ||. An exact result needs an exact degree input or an exact zero,
        // because radian input has already gone through π.
        return sinTurns(t, x.exact && mode == Angle.DEG || isExactZero(x))
    }

    fun cos(x: Num, mode: Angle): Num {
        // cos(x) = sin(x + quarter turn).
        var t = turns(x, mode).add(BigDecimal("0.25"))
        // The sum can reach [1, 1.25) and is wrapped back into [0, 1).
        if (t >= BigDecimal.ONE) t = t.subtract(BigDecimal.ONE)
        return sinTurns(t, x.exact && mode == Angle.DEG || isExactZero(x))
    }

    fun tan(x: Num, mode: Angle): Num {
        val t = turns(x, mode)
        val exactIn = x.exact && mode == Angle.DEG || isExactZero(x)
        // Twelfths run first to catch 0°, 90°, 180° and 270°. Eighths then leave only 45°, 135°,
        // 225° and 315° to match.
        when (twelfths(t)) {
            0, 6 -> return Num(BigDecimal.ZERO, exactIn)
            3, 9 -> throw CalcError(Errors.UNDEFINED)
        }
        when (eighths(t)) {
            1, 5 -> return Num(BigDecimal.ONE, exactIn)
            3, 7 -> return Num(BigDecimal.ONE.negate(), exactIn)
        }
        val tr = t.toDouble() * 2 * Math.PI
        return approx(StrictMath.sin(tr) / StrictMath.cos(tr))
    }

    private fun isExactZero(x: Num) = x.exact && x.v.signum() == 0

    // ---- inverse trigonometry --------------------------------------------

    /** Degrees -> the chosen mode; exact in degrees and for zero. */
    private fun fromDegrees(deg: BigDecimal, mode: Angle): Num = when (mode) {
        Angle.DEG -> Num(deg, true)
        Angle.RAD ->
            if (deg.signum() == 0) Num(BigDecimal.ZERO, true)
            else DecimalMath.normalize(deg.multiply(PI_FULL).divide(BigDecimal(180), MC60), false)
    }

    /** Radians -> the chosen mode. */
    private fun fromRadians(r: Double, mode: Angle): Num = when (mode) {
        Angle.DEG -> approx(StrictMath.toDegrees(r))
        Angle.RAD -> approx(r)
    }

    private fun checkUnit(x: Num) {
        if (x.v.abs() > BigDecimal.ONE) throw CalcError(Errors.TRIG_DOMAIN)
    }

    fun asin(x: Num, mode: Angle): Num {
        checkUnit(x)
        val special = mapOf("0" to 0, "0.5" to 30, "1" to 90, "-0.5" to -30, "-1" to -90)
        // Keys compare plain strings after stripping zeros, so 0.50 matches "0.5". Only exact
        // inputs take the table.
        special[x.v.stripTrailingZeros().toPlainString()]?.let {
            if (x.exact) return fromDegrees(BigDecimal(it), mode)
        }
        return fromRadians(StrictMath.asin(x.v.toDouble()), mode)
    }

    fun acos(x: Num, mode: Angle): Num {
        checkUnit(x)
        val special = mapOf("1" to 0, "0.5" to 60, "0" to 90, "-0.5" to 120, "-1" to 180)
        special[x.v.stripTrailingZeros().toPlainString()]?.let {
            if (x.exact) return fromDegrees(BigDecimal(it), mode)
        }
        return fromRadians(StrictMath.acos(x.v.toDouble()), mode)
    }

    fun atan(x: Num, mode: Angle): Num {
        val special = mapOf("0" to 0, "1" to 45, "-1" to -45)
        special[x.v.stripTrailingZeros().toPlainString()]?.let {
            if (x.exact) return fromDegrees(BigDecimal(it), mode)
        }
        // Past 1E300 the result is ±π/2 to double precision anyway, and the input is never
        // converted to double.
        val r = if (x.v.abs() > BigDecimal("1E300")) x.v.signum() * (Math.PI / 2)
        else StrictMath.atan(x.v.toDouble())
        return fromRadians(r, mode)
    }

    // ---- logarithms -------------------------------------------------------

    private fun checkLog(x: Num) {
        if (x.v.signum() <= 0) throw CalcError(Errors.LOG_DOMAIN)
    }

    /** log₁₀(x). Powers of ten are exact: log₁₀(1000) = 3 exactly. */
    fun log(x: Num): Num {
        checkLog(x)
        val s = x.v.stripTrailingZeros()
        // An unscaled value of 1 means s is a power of ten, e.g. 1000 strips to unscaled 1 with
        // scale -3.
        if (s.unscaledValue() == BigInteger.ONE) {
            return Num(BigDecimal(DecimalMath.exponent(s)), x.exact)
        }
        return approx(DecimalMath.log10Abs(x.v))
    }

    fun ln(x: Num): Num {
        checkLog(x)
        if (x.v.compareTo(BigDecimal.ONE) == 0) return Num(BigDecimal.ZERO, x.exact)
        // ln x = log₁₀ x · ln 10.
        return approx(DecimalMath.log10Abs(x.v) * StrictMath.log(10.0))
    }

    /** log₂(x). Powers of two are exact: log₂(4096) = 12, log₂(1/8) = -3. */
    fun log2(x: Num): Num {
        checkLog(x)
        powerOfTwo(x.v)?.let { return Num(BigDecimal(it), x.exact) }
        // log₂ x = log₁₀ x / log₁₀ 2.
        return approx(DecimalMath.log10Abs(x.v) / StrictMath.log10(2.0))
    }

    /** Non-null if x is exactly 2^k, returning k. */
    private fun powerOfTwo(v: BigDecimal): Int? {
        val s = v.stripTrailingZeros()
        // A whole number with one set bit is 2^k, e.g. 4096 has bitLength 13, so k = 12.
        if (s.scale() <= 0) {
            val big = s.toBigInteger()
            return if (big.bitCount() == 1) big.bitLength() - 1 else null
        }
        // A fraction counts only if its reciprocal is a whole power of two: 0.125 gives 8, so k =
        // -3.
        val recip = DecimalMath.exactQuotient(BigDecimal.ONE, s) ?: return null
        val rs = recip.stripTrailingZeros()
        if (rs.scale() > 0) return null
        val big = rs.toBigInteger()
        return if (big.bitCount() == 1) -(big.bitLength() - 1) else null
    }

    // ---- general powers and roots ----------------------------------------

    /**
     * x ^ y. An exact integer exponent uses integer exponentiation; an inexact
     * whole exponent below 1E9 does too, with an inexact result. Any other
     * exponent is evaluated through logarithms and needs x ≥ 0.
     */
    fun pow(x: Num, y: Num, budget: Budget = Budget.NONE): Num {
        // Integer exponent: exact repeated multiplication.
        if (DecimalMath.isInteger(y.v) && y.exact) {
            return DecimalMath.powInt(x, y.v.toBigIntegerExact(), budget)
        }
        // An inexact but whole-valued exponent still takes the integer path;
        // the result is marked inexact.
        if (DecimalMath.isInteger(y.v) && y.v.abs() < BigDecimal("1E9")) {
            // An inexact whole exponent like 3.0 is computed as an integer power, but the result
            // is marked inexact.
            return DecimalMath.powInt(x, y.v.toBigIntegerExact(), budget).copy(exact = false)
        }
        // Non-integer or huge exponent: evaluate through logarithms.
        if (x.v.signum() == 0) {
            // 0 raised to zero or a negative power is rejected.
            if (y.v.signum() <= 0) throw CalcError(Errors.DIVIDE_BY_ZERO)
            return Num(BigDecimal.ZERO, x.exact && y.exact)
        }
        if (x.v.signum() < 0) throw CalcError(Errors.NOT_REAL)
        return DecimalMath.byLog(x.v, y.v.toDouble())
    }

    /** y-th root of x. A whole index uses the integer root; otherwise x ^ (1/y). */
    fun yroot(y: Num, x: Num, budget: Budget = Budget.NONE): Num {
        if (y.v.signum() == 0) throw CalcError(Errors.ROOT_ZERO)
        // Whole-valued index up to a million: integer root, inexact if the index is.
        if (DecimalMath.isInteger(y.v) && y.v.abs() <= BigDecimal(1_000_000)) {
            // toInt cannot overflow, because the index is whole and at most a million.
            val r = DecimalMath.root(x, y.v.toInt(), budget)
            return if (y.exact) r else r.copy(exact = false)
        }
        // A fractional or huge index goes through logarithms, which need x ≥ 0.
        if (x.v.signum() < 0) throw CalcError(Errors.NOT_REAL)
        if (x.v.signum() == 0) return Num(BigDecimal.ZERO, x.exact)
        // x ^ (1/y) through logarithms.
        return DecimalMath.byLog(x.v, 1.0 / y.v.toDouble())
    }

}
