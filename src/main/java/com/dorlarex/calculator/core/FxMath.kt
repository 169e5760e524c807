package com.dorlarex.calculator.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Conversion math and the update policy.
 *
 * Conversion: unrounded = amount * (rateTo / rateFrom), computed in decimal
 * arithmetic with [DecimalMath.MC34]; the totals are then rounded to the
 * target currency's minor units.
 *
 * A fee ([feePercent], 0 to 100) is applied to the total: gross is the
 * rounded total and net is the total reduced by the fee, rounded the same way.
 */
object FxMath {

    /** gross = the unrounded total, rounded to currency minor units.
     *  net = unrounded · (1 − f/100), rounded like gross. */
    data class Result(
        val from: String,
        val to: String,
        val amount: BigDecimal,
        val rate: BigDecimal,
        val unrounded: BigDecimal,
        val gross: BigDecimal,
        val feePercent: BigDecimal,
        val net: BigDecimal,
        val decimals: Int,
        val manual: Boolean,
    ) {
        /** gross − net. */
        val fee: BigDecimal get() = gross - net
    }

    private fun checkFee(fee: BigDecimal) {
        if (fee.signum() < 0 || fee.compareTo(BigDecimal(100)) > 0) throw CalcError(FEE_RANGE)
    }

    private fun round(v: BigDecimal, code: String): BigDecimal =
        v.setScale(MinorUnits.of(code), RoundingMode.HALF_EVEN)

    /** Build a [Result] from the unrounded total: `gross` is that total rounded
     *  to currency minor units; `net` is `unrounded · (1 − f/100)`, rounded the
     *  same way. */
    private fun finish(
        from: String, to: String, amount: BigDecimal, rate: BigDecimal,
        unrounded: BigDecimal, fee: BigDecimal, manual: Boolean,
    ): Result {
        val netUnrounded = unrounded.multiply(BigDecimal.ONE - fee.movePointLeft(2), DecimalMath.MC34)
        return Result(
            from, to, amount, rate,
            unrounded = unrounded,
            gross = round(unrounded, to),
            feePercent = fee,
            net = round(netUnrounded, to),
            decimals = MinorUnits.of(to),
            manual = manual,
        )
    }

    fun convert(
        amount: BigDecimal,
        from: String,
        to: String,
        snapshot: RateSnapshot,
        feePercent: BigDecimal = BigDecimal.ZERO,
    ): Result {
        checkFee(feePercent)
        val rateFrom = snapshot.rate(from)
        val rateTo = snapshot.rate(to)
        val unrounded = amount.multiply(rateTo).divide(rateFrom, DecimalMath.MC34)
        val rate = rateTo.divide(rateFrom, DecimalMath.MC34)
        return finish(from, to, amount, rate, unrounded, feePercent, manual = false)
    }

    /** Convert with a user-supplied rate for one pair. Same math, same
     *  rounding to the target minor units; [Result.manual] is set so the UI
     *  can flag the figure. The pair is accepted in either direction: for
     *  the inverted orientation the per-unit rate is reciprocated so the
     *  math stays `amount · rate`. */
    fun convertManual(
        amount: BigDecimal,
        from: String,
        to: String,
        manualRate: ManualRate,
        feePercent: BigDecimal = BigDecimal.ZERO,
    ): Result {
        checkFee(feePercent)
        val rate = when {
            manualRate.from == from && manualRate.to == to -> manualRate.rate
            manualRate.from == to && manualRate.to == from ->
                BigDecimal.ONE.divide(manualRate.rate, DecimalMath.MC34)
            else -> throw IllegalArgumentException(
                "manual rate is for ${manualRate.from}/${manualRate.to}")
        }
        val unrounded = (amount * rate).round(DecimalMath.MC34)
        return finish(from, to, amount, rate, unrounded, feePercent, manual = true)
    }

    const val OLDER_AFTER_DAYS = 7L

    fun isOlder(rateDate: LocalDate, today: LocalDate): Boolean =
        ChronoUnit.DAYS.between(rateDate, today) > OLDER_AFTER_DAYS

    /** Policy: auto-update only when both flags are on and a check is due
     *  (none yet, a timestamp in the future, or more than 24 h old). */
    fun shouldUpdateOnOpen(
        autoUpdate: Boolean,
        onWifi: Boolean,
        lastSuccessMillis: Long?,
        nowMillis: Long,
    ): Boolean {
        if (!autoUpdate || !onWifi) return false
        val last = lastSuccessMillis ?: return true
        val age = nowMillis - last
        return age < 0 || age > 86400000L
    }

    const val FEE_RANGE = ""
}
